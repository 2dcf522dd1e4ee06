package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in game's launcher: boots the mods as Fabric does, starts an integrated server with
 * one player, then takes one player action per line of standard input (see Host for the verbs).
 */
public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Host.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (!Host.exec(line.trim())) break;
        }
        Host.exec("quit");
    }
}
