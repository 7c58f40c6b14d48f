package com.zennemex.injectmotionevent.dispatch2;

/**
 * Same members as BaseKey, but a separate type.
 */
public class TemplateVariant extends BaseKey {
}
