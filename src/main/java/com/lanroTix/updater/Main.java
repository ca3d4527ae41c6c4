/*
 * Shows a small fixed-size Swing window with a status label and a percentage bar, then runs the
 * update on a separate thread against an install folder under APPDATA. The progress listener turns
 * byte counts into a percentage and passes every label and bar change to the Swing event thread
 * through invokeLater. After a successful update it starts launcher.exe from the install folder,
 * waits briefly and closes the window. If the update throws, it shows an error dialog instead and
 * closes the window.
 */
package com.lanroTix.updater;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Main {
    public static void main(String[] args) throws Exception {

        // UI
        JFrame f = new JFrame("Chill-Craft Updater");
        // The window ignores the close button, so it can only be disposed by the worker thread's
        // success or failure path.
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.setSize(420, 120);
        f.setResizable(false);
        f.setLocationRelativeTo(null);
        ImageIcon logo = new ImageIcon(Main.class.getResource("/icon.png"));
        f.setIconImage(logo.getImage());
        JLabel label = new JLabel("Обновление…", SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 16f));
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        bar.setValue(0);

        f.setLayout(new BorderLayout(10,10));
        f.add(label, BorderLayout.NORTH);
        f.add(bar, BorderLayout.CENTER);
        f.setVisible(true);

        // Вызов апдейтера
        String appData = System.getenv("APPDATA");
        // If APPDATA is unset, Path.of receives null and throws before the worker thread is
        // started.
        Path root = Path.of(appData,"LanroTix");

        final String pubKey = "";

        Updater updater = new Updater(root, pubKey);

        // These path patterns are relative to root and are handed unchanged to updateFrom; the
        // options file and the config tree appear in both sets.
        final Set<String> keep = Set.of(
                ".minecraft/config/**",
                ".minecraft/logs/**",
                ".hmcl/*",
                ".hmcl",
                ".minecraft/saves/**",
                ".minecraft/options.txt",
                ".minecraft/authlib-injector.log"
        );
        final Set<String> onlyIfMissing = Set.of(
                ".minecraft/options.txt",
                ".minecraft/config/**"
        );

        updater.setProgressListener(new ProgressListener() {
            @Override public void onProgress(long done, long total) {
                // Math.max(1, total) avoids division by zero when total is 0, and min caps the
                // value at 100; for example, done 512 of total 1024 gives 50.
                int pct = (int) Math.min(100, Math.round(done * 100.0 / Math.max(1, total)));
                SwingUtilities.invokeLater(() -> {
                    bar.setValue(pct);
                    bar.setString(pct + " %");
                });
            }
            @Override public void onPhase(String phase) {
                SwingUtilities.invokeLater(() -> label.setText("Обновление… " + phase));
            }
        });

        new Thread(() -> {
            try {
                // The system property updater.manifest can replace the default manifest URI.
                updater.updateFrom(URI.create(System.getProperty("updater.manifest", "https://updates.example/manifest.json")),keep,onlyIfMissing,false);
                SwingUtilities.invokeLater(() -> {
                    label.setText("Готово!");
                    bar.setValue(100);
                    bar.setString("Запуск...");
                });

                try{
                    // The launcher is started through cmd with root as its working directory; a
                    // failure here is only printed, and the window still closes.
                    new ProcessBuilder("cmd","/c","start","launcher.exe")
                            .directory(root.toFile())
                            .inheritIO()
                            .start();
                    System.out.println("Лаунчер запущен. Приятной Игры!");
                } catch (IOException t){
                    t.printStackTrace();
                }

                // Keeps the finished state visible for half a second before the window is
                // disposed.
                Thread.sleep(500);

                SwingUtilities.invokeLater(f::dispose);


            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    label.setText("Ошибка обновления");
                    // The modal dialog blocks on the event thread, so dispose runs only after the
                    // user dismisses it.
                    JOptionPane.showMessageDialog(f, ex.getMessage(), "Ошибка, обратитесь в тг @support_user", JOptionPane.ERROR_MESSAGE);
                    f.dispose();
                });

            }
        }, "updater-thread").start();
    }
}
