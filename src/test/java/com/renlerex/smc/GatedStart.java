package com.renlerex.smc;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.smp.RegisterDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PlugInInterface;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import signinserver.SignInServerStandIn;

/**
 * Starts an application the way Application.main does, behind the licence gate, in a JVM of its
 * own (the session and the application are once per JVM): the sign-in stand-in refuses, the user
 * chooses the free viewer on the login page, and the application class is built with its plug-ins
 * and perspectives, which are printed.
 */
public final class GatedStart {

    private GatedStart() {
    }

    /**
     * Runs {@link #main} for the application class in a new JVM and returns its output lines.
     */
    public static List<String> run(String applicationClass) throws Exception {
        return run(120, applicationClass);
    }

    /**
     * Runs {@link #main} in a new JVM with the given arguments and returns its output lines:
     * the application class alone, or {@code --job <Runnable class> <application class> [program
     * args]}, which starts the program through {@code Application.main} as its users start it and,
     * once its window shows, runs the job inside it; {@code --driver <Runnable class>} before them runs a
     * driver from the start.
     */
    public static List<String> run(int seconds, String... args) throws Exception {
        File home = Files.createTempDirectory("gated-start").toFile();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + home,
                "-cp", classPath, GatedStart.class.getName());
        builder.command().addAll(java.util.Arrays.asList(args));
        builder.directory(home).redirectErrorStream(true);
        Process process = builder.start();
        List<String> lines = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.start();
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        reader.join(5000);
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = SignInServerStandIn.start(0);
        String url = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("com.renlerex.os.backend_url", url);
        System.setProperty("com.renlerex.smp.ssc_url", url);

        // The user's choice on the login page: the Viewer link once the dialog shows.
        Thread viewerChoice = new Thread(() -> {
            try {
                while (!loginDialogShowing()) {
                    Thread.sleep(200);
                }
                // A hide that comes while the modal dialog is still being shown can be lost: the
                // link is followed again for as long as the dialog shows.
                while (loginDialogShowing()) {
                    Thread.sleep(500);
                    new URL("renlerex://startAsViewer").openConnection().connect();
                    Thread.sleep(1500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        viewerChoice.setDaemon(true);
        viewerChoice.start();

        // A driver (a Runnable) answers the start's dialogs itself, in a thread of its own from the start.
        if ("--driver".equals(args[0])) {
            Thread driver = new Thread((Runnable) Class.forName(args[1]).getDeclaredConstructor().newInstance());
            driver.setDaemon(true);
            driver.start();
            args = java.util.Arrays.copyOfRange(args, 2, args.length);
        }
        if ("--job".equals(args[0])) {
            runJob(args[1], java.util.Arrays.copyOfRange(args, 2, args.length));
            return;
        }
        Session.init();
        System.out.println("SESSION viewer=" + Session.isViewer() + " checker=" + Session.isChecker()
                + " modules=" + Session.getModules());

        Thread.currentThread().setContextClassLoader(Application.getClassLoader());
        Application application = (Application) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        application.parseCommandLineArgs(new String[0]);
        for (PlugInInterface plugin : application.getPlugIns()) {
            System.out.println("PLUGIN " + plugin.getClass().getName());
        }
        for (Perspective perspective : application.getPerspectives()) {
            StringBuilder views = new StringBuilder();
            for (IView view : perspective.getViews()) {
                views.append('|').append(view.getName());
            }
            System.out.println("PERSPECTIVE " + perspective.getId() + " " + views);
        }
        System.out.println("CURRENT " + application.getPerspective().getId());
        System.exit(0);
    }

    private static void runJob(String jobClass, String[] programArgs) throws Exception {
        Application.main(programArgs);
        for (int i = 0; i < 600 && !windowShowing(); i++) {
            Thread.sleep(200);
        }
        System.out.println("WINDOW " + windowShowing());
        int code = 0;
        try {
            ((Runnable) Class.forName(jobClass).getDeclaredConstructor().newInstance()).run();
            System.out.println("JOB done");
        } catch (Throwable t) {
            System.out.println("JOB failed " + t);
            t.printStackTrace(System.out);
            code = 1;
        }
        System.out.flush();
        Runtime.getRuntime().halt(code);
    }

    private static boolean windowShowing() {
        Application application = Application.getApplication();
        return application != null && application.getFrame() != null && application.getFrame().isShowing();
    }

    private static boolean loginDialogShowing() {
        for (Window window : Window.getWindows()) {
            if (window instanceof RegisterDialog && window.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
