/*
 * Gives ProxyFactory io.reactivex.FlowableOnSubscribe as its target class, loaded by name so
 * RxJava 2 is needed only at run time.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.apache.http.ProxyFactory;

public class RxJava2LoaderContextImpl extends ProxyFactory {

    public static final RxJava2LoaderContextImpl INSTANCE = new RxJava2LoaderContextImpl();

    @Override
    protected Class loadTargetClass() throws ClassNotFoundException {
        return Class.forName("io.reactivex.FlowableOnSubscribe");
    }

}
