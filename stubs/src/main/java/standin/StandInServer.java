// The stand-in server: does the host's part as Paper would, loads the plug-in from plugin.yml and reads
// console lines from standard input, one at a time, on its main thread (20 ticks a second).
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInServer {
    public final Server server;
    private final WebServices web;
    private Player current;

    private StandInServer(boolean voicechat) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File run = new File("run");
        web = WebServices.start();
        server = new Server();
        if (voicechat) {
            server.getServicesManager().register(BukkitVoicechatService.class, new BukkitVoicechatService(new File(run, "voicechat")));
        }
        server.loadPlugin(new File(run, "plugins"));
        current = server.join("Steve");
    }

    /** Starts the server with the plug-in enabled and Steve online; Simple Voice Chat unless -Dvoicechat=off. */
    public static StandInServer boot() throws Exception {
        return new StandInServer(!"off".equals(System.getProperty("voicechat")));
    }

    public Player player() {
        return current;
    }

    public World world() {
        return server.getWorld();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
        }
    }

    /** Ticks at the real rate until the condition holds; false when timeoutMillis passed first. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            tick(1);
            Thread.sleep(50);
        }
        return true;
    }

    /** Runs one console line; false for stop. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "as" -> current = server.join(w[1]);
            case "quit" -> server.quit(w[1]);
            case "op" -> server.join(w[1]).setOp(true);
            // Takes only absolute numbers, unlike vanilla tp, which also accepts ~ and ^
            // positions.
            case "tp" -> current.teleport(new Location(world(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            // Same argument order as vanilla fill, but only whole absolute coordinates, with no ~
            // or ^ positions.
            case "fill" -> fill(w);
            case "tab" -> {
                String partial = line.stripLeading().substring(3).stripLeading();
                boolean asPlayer = partial.startsWith("/");
                System.out.println(server.tabComplete(asPlayer ? current : server.getConsoleSender(), asPlayer ? partial.substring(1) : partial));
            }
            case "channel" -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                writeVarInt(out, Integer.parseInt(w[2]));
                byte[] data = String.join(" ", Arrays.copyOfRange(w, Math.min(3, w.length), w.length)).getBytes(StandardCharsets.UTF_8);
                writeVarInt(out, data.length);
                out.writeBytes(data);
                if (!server.getMessenger().dispatchIncomingMessage(current, w[1], out.toByteArray())) {
                    System.out.println("No plug-in listens on " + w[1]);
                }
            }
            case "bossbar" -> {
                for (BossBar bar : server.getBossBars(current)) {
                    System.out.printf("%s | %.2f | %s%n", ChatColor.stripColor(bar.getTitle()), bar.getProgress(), bar.getColor());
                }
            }
            case "particles" -> System.out.println(world().takeParticles());
            case "stop" -> {
                server.disablePlugin();
                web.stop();
                return false;
            }
            default -> {
                if (line.startsWith("/")) {
                    server.dispatchCommand(current, line.substring(1));
                } else {
                    server.dispatchCommand(server.getConsoleSender(), line.trim());
                }
            }
        }
        return true;
    }

    private void fill(String[] w) {
        int[] c = Arrays.stream(w, 1, 7).mapToInt(Integer::parseInt).toArray();
        Material m = Material.valueOf(w[7].toUpperCase());
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    world().setType(x, y, z, m);
                }
            }
        }
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = boot();
        System.out.println("Stand-in server ready. Steve joined at spawn. Type console lines; 'stop' to exit.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    if (!s.run(line)) {
                        System.exit(0);
                    }
                } catch (RuntimeException e) {
                    System.out.println("Console line failed: " + e);
                }
            }
            s.tick(1);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L);
        }
    }
}
