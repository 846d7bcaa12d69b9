package com.zendeno.agent;

import com.zendeno.agent.util.JavaVersion;

public class RuntimeSupportHolder {

    private static ThreadLocalFactory instance;

    static {
        try {
            int javaVersion = JavaVersion.JAVA_MAJOR_VERSION;

            if (javaVersion == 5) {
                instance = new ThreadLocalFactory();
            } else if (javaVersion == 6) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.h").newInstance();
            } else if (javaVersion == 7) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.i").newInstance();
            } else if (javaVersion == 8) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.j").newInstance();
            } else if (javaVersion >= 21) {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.g").newInstance();
            } else {
                instance = (ThreadLocalFactory) Class.forName("com.zendeno.agent.k").newInstance();
            }
        } catch (Throwable e) {
            instance = new ThreadLocalFactory();
        }
    }

    public static ThreadLocalFactory getInstance() {
        return instance;
    }
}
