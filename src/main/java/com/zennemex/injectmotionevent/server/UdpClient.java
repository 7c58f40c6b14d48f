/*
 * Sends each string as one UTF-8 datagram to port on the loopback address, through one socket that
 * the first send creates and later sends reuse.
 */
package com.zennemex.injectmotionevent.server;

import com.zennemex.injectmotionevent.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends the client's answers as datagrams to this machine, in recording mode (Settings.recording).
 */
public class UdpClient {
    static int port;
    private static DatagramSocket socket;

    /**
     * Synchronized, so two threads sending at once never create two sockets. An IOException,
     * including a failure to create the socket, is only logged, and that message is dropped.
     */
    public static synchronized void send(String msg) {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            byte[] data = msg.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            Logger.logError("UdpClient " + e);
        }
    }
}
