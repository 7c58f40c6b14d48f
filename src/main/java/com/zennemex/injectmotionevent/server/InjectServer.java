package com.zennemex.injectmotionevent.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zennemex.injectmotionevent.bean.MouseEvent;
import com.zennemex.injectmotionevent.dispatch2.AppEnv;
import com.zennemex.injectmotionevent.dispatch2.FightWatcher;
import com.zennemex.injectmotionevent.dispatch2.GameManager;
import com.zennemex.injectmotionevent.dispatch2.GroupKeyDispatcher;
import com.zennemex.injectmotionevent.dispatch2.KeyDispatcher;
import com.zennemex.injectmotionevent.dispatch2.KeyMapManager;
import com.zennemex.injectmotionevent.dispatch2.MouseController;
import com.zennemex.injectmotionevent.dispatch2.WeaponsMgr;
import com.zennemex.injectmotionevent.util.CmdParser;
import com.zennemex.injectmotionevent.util.Logger;
import com.zennemex.injectmotionevent.util.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The service's start: app_process runs main with "port width height [udpPort]". It serves one
 * client at a time on 127.0.0.1:port, a message a line.
 */
public class InjectServer {
    private static OutputStream out;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Settings.screenWidth = Integer.parseInt(args[1]);
        Settings.screenHeight = Integer.parseInt(args[2]);
        UdpClient.port = args.length > 3 ? Integer.parseInt(args[3]) : port + 1;
        Settings.running = true;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            Logger.logInfo("InjectServer listening on " + port);
            while (true) {
                try (Socket client = server.accept()) {
                    setOut(client.getOutputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        try {
                            handle(line);
                        } catch (Exception e) {
                            Logger.logError("InjectServer skipped " + line + ": " + e);
                        }
                    }
                } catch (IOException e) {
                    Logger.logError("InjectServer client " + e);
                }
                setOut(null);
            }
        }
    }

    private static synchronized void setOut(OutputStream stream) {
        out = stream;
    }

    /**
     * Sends one line to the connected client; dropped when none is connected.
     */
    public static synchronized void sendMsg(String msg) {
        if (out == null) {
            return;
        }
        try {
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logger.logError("InjectServer send " + e);
        }
    }

    private static void handle(String line) throws Exception {
        int sep = line.indexOf('#');
        String body = sep < 0 ? "" : line.substring(sep + 1);
        switch (sep < 0 ? line : line.substring(0, sep)) {
            case "keymap":
                KeyMapManager.load(body);
                return;
            case "set":
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    Field field = Settings.class.getField(entry.getKey());
                    field.set(null, new Gson().fromJson(entry.getValue(), field.getGenericType()));
                }
                return;
            case "game":
                GameManager.currentGamePackage = body;
                AppEnv.packageName = body;
                return;
            case "fps":
                if ("1".equals(body)) {
                    WeaponsMgr.getInstance().resetLevels();
                }
                WeaponsMgr.getInstance().setFpsEnabled("1".equals(body));
                return;
            case "sight":
                WeaponsMgr.getInstance().nextSightLevel("1".equals(body));
                return;
            case "watch":
                FightWatcher.getInstance().startCheck("1".equals(body));
                return;
            case "fight":
                FightWatcher.getInstance().moveToFighting(Integer.parseInt(body));
                return;
            case "train":
                WeaponsMgr.getInstance().onTrainMessage(body);
                return;
            case "move_mouse":
                MouseEvent point = new Gson().fromJson(body, MouseEvent.class);
                MouseController.getInstance().moveCursorTo(point.x, point.y);
                return;
            case "release":
                MouseController.getInstance().releaseQueuedKey();
                return;
            default:
                break;
        }
        List<Map<String, Float>> commands = CmdParser.parseCommands(line);
        if (commands == null) {
            return;
        }
        for (Map<String, Float> command : commands) {
            if (command == null || command.get("code") == null || command.get("action") == null) {
                continue;
            }
            int code = command.get("code").intValue();
            int action = command.get("action").intValue();
            if (action == 2) {
                MouseController.getInstance().onMouseMove(command.getOrDefault("x", 0f), command.getOrDefault("y", 0f));
            } else if (!MouseController.getInstance().onKeyEvent(code, action)) {
                boolean consumed = action == 0 ? GroupKeyDispatcher.getInstance().onGroupKeyDown(code) : GroupKeyDispatcher.getInstance().onGroupKeyUp(code);
                if (!consumed && action == 0) {
                    KeyDispatcher.getInstance().onKeyDown(code);
                } else if (!consumed) {
                    KeyDispatcher.getInstance().onKeyUp(code);
                }
            }
        }
    }
}
