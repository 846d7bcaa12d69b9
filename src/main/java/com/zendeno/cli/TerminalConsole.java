package com.zendeno.cli;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Text console of the command-line programs: output on stdout, answers read line by line from stdin, byte by byte
 * so that the input after the answered line stays for the next reader of stdin.
 * The end of input cancels a question with a {@link UserCanceledException}.
 */
public class TerminalConsole {

    private final PrintStream out;
    private final InputStream in;
    private Thread progressThread;

    public TerminalConsole(InputStream in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    public void println(String text) {
        out.println(text);
        out.flush();
    }

    public void println() {
        out.println();
        out.flush();
    }

    public void print(String text) {
        out.print(text);
        out.flush();
    }

    /**
     * Prints a longer explanation.
     */
    public void more(String text) {
        println(text);
    }

    /**
     * Prints a status message and shows progress dots until {@link #setIndeterminateProgress(boolean)} is called with false.
     */
    public synchronized void setStatusMessage(String message) {
        print(message + " ");
        setIndeterminateProgress(true);
    }

    public synchronized void setIndeterminateProgress(boolean on) {
        if (on && progressThread == null) {
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            Thread.sleep(1000);
                            print(".");
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }, "progress");
            progressThread.setDaemon(true);
            progressThread.start();
        } else if (!on && progressThread != null) {
            progressThread.interrupt();
            try {
                progressThread.join();
            } catch (InterruptedException ignored) {
            }
            progressThread = null;
            println();
        }
    }

    private String readLine() throws UserCanceledException {
        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b == -1) {
                    if (line.size() == 0) {
                        throw new UserCanceledException();
                    }
                    break;
                }
                line.write(b);
            }
            return line.toString().trim();
        } catch (IOException e) {
            throw new UserCanceledException();
        }
    }

    public boolean askYesNo(String question, boolean defaultValue) throws UserCanceledException {
        String yes = Messages.getString("answer.yes.console");
        String no = Messages.getString("answer.no.console");
        while (true) {
            print(question + " [" + (defaultValue ? yes.toUpperCase() + "/" + no : yes + "/" + no.toUpperCase()) + "] ");
            String answer = readLine().toLowerCase();
            if (answer.isEmpty()) {
                return defaultValue;
            } else if (answer.startsWith(yes.toLowerCase())) {
                return true;
            } else if (answer.startsWith(no.toLowerCase())) {
                return false;
            }
        }
    }

    /**
     * @return true to proceed, false to cancel
     */
    public boolean askProceedCancel(String question, boolean defaultValue) throws UserCanceledException {
        return askYesNo(question, defaultValue);
    }

    public String askString(String question, String defaultValue) throws UserCanceledException {
        print(question + (defaultValue == null || defaultValue.isEmpty() ? " " : " [" + defaultValue + "] "));
        String answer = readLine();
        return answer.isEmpty() && defaultValue != null ? defaultValue : answer;
    }

    public String askPassword(String question, String defaultValue) throws UserCanceledException {
        java.io.Console systemConsole = System.console();
        if (systemConsole == null) {
            return askString(question, defaultValue);
        }
        char[] password = systemConsole.readPassword("%s ", question);
        if (password == null) {
            throw new UserCanceledException();
        }
        return password.length == 0 ? defaultValue : new String(password);
    }

    public String askFile(String question, String defaultValue) throws UserCanceledException {
        return askString(question, defaultValue);
    }

    /**
     * Asks for one of several options. The answer is the number of the option (starting at 1) or its key.
     * @param keys alternative answers for the options, or null
     * @param defaultIndex the option chosen by an empty answer, -1 for none
     * @param cancelOption whether a further option "cancel" is offered
     * @param listOptions whether every option is printed on its own line before the question
     * @return the index of the chosen option
     */
    public int askOption(String question, String[] labels, String[] keys, int defaultIndex, boolean cancelOption, boolean listOptions)
            throws UserCanceledException {
        while (true) {
            StringBuilder prompt = new StringBuilder(question);
            if (listOptions) {
                println(question);
                for (int i = 0; i < labels.length; i++) {
                    println("  " + optionKey(keys, i) + ") " + labels[i]);
                }
                if (cancelOption) {
                    println("  " + Messages.getString("cancel.key.console") + ") " + Messages.getString("cancel.console"));
                }
                prompt.setLength(0);
                prompt.append(Messages.getString("enter.choice.console"));
            } else {
                prompt.append(" (");
                for (int i = 0; i < labels.length; i++) {
                    prompt.append(i > 0 ? ", " : "").append(optionKey(keys, i)).append(": ").append(labels[i]);
                }
                prompt.append(")");
            }
            if (defaultIndex >= 0) {
                prompt.append(" [").append(optionKey(keys, defaultIndex)).append("]");
            }
            print(prompt + " ");
            String answer = readLine();
            if (answer.isEmpty() && defaultIndex >= 0) {
                return defaultIndex;
            }
            if (cancelOption && answer.equalsIgnoreCase(Messages.getString("cancel.key.console"))) {
                throw new UserCanceledException();
            }
            int index = findAnswer(answer, keys, labels.length);
            if (index >= 0) {
                return index;
            }
            println(Messages.getString("invalid.choice.console"));
        }
    }

    /**
     * Asks for any number of options, separated by commas or spaces.
     * @return the indices of the chosen options; the defaults for an empty answer
     */
    public int[] askMultipleSelection(String question, String[] labels, String[] keys, int[] defaults, boolean allowEmpty)
            throws UserCanceledException {
        while (true) {
            println(question);
            for (int i = 0; i < labels.length; i++) {
                println("  " + optionKey(keys, i) + ") " + labels[i]);
            }
            print(Messages.getString("enter.choices.console") + " ");
            String answer = readLine();
            if (answer.isEmpty() && (allowEmpty || defaults.length > 0)) {
                return defaults;
            }
            List<Integer> chosen = new ArrayList<>();
            boolean valid = !answer.isEmpty();
            for (String part : answer.split("[,\\s]+")) {
                int index = findAnswer(part, keys, labels.length);
                if (index < 0) {
                    valid = false;
                } else if (!chosen.contains(index)) {
                    chosen.add(index);
                }
            }
            if (valid) {
                int[] result = new int[chosen.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = chosen.get(i);
                }
                return result;
            }
            println(Messages.getString("invalid.choice.console"));
        }
    }

    private static String optionKey(String[] keys, int index) {
        return keys != null ? keys[index] : String.valueOf(index + 1);
    }

    private static int findAnswer(String answer, String[] keys, int count) {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equalsIgnoreCase(answer)) {
                    return i;
                }
            }
        }
        try {
            int number = Integer.parseInt(answer);
            if (number >= 1 && number <= count) {
                return number - 1;
            }
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }
}
