/*
 * Stand-in for the maker's installer runtime class com.install4j.api.context.UserCanceledException, which cannot be had.
 * The command-line tools throw it when the user cancels a question (end of input) and catch it to stop quietly.
 */
package com.install4j.api.context;

public class UserCanceledException extends Exception {

    public UserCanceledException() {
        super("canceled by the user");
    }
}
