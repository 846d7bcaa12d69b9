/*
 * Base visitor that forwards each visit call to an optional next visitor in a chain, while
 * subclasses override the calls they handle. Without a delegate the calls do nothing, and
 * visitNested and visitSection return null. Callers must therefore accept null as meaning there is
 * nothing to visit.
 */
package com.zendeno.agent.bytecode;

public abstract class DelegatingVisitor {
    protected final int api;
    protected DelegatingVisitor delegate;

    protected DelegatingVisitor(final int api) {
        this(api, null);
    }

    protected DelegatingVisitor(int api, DelegatingVisitor delegate) {
        // Only the listed api values are accepted, and any other value stops construction.
        if (api != 589824
                && api != 524288
                && api != 458752
                && api != 393216
                && api != 327680
                && api != 262144
                && api != 17432576) {
            throw new IllegalArgumentException("Unsupported api " + api);
        }

        if (api == 17432576) { // experimental api version
            // This runs before api and delegate are assigned, so checkExperimental sees this
            // object with api 0 and a null delegate.
            ApiVersions.checkExperimental(this);
        }

        this.api = api;
        this.delegate = delegate;
    }

    public DelegatingVisitor getDelegate() {
        return delegate;
    }

    public void visitEntry(String key, Object value) {
        if (delegate != null) {
            delegate.visitEntry(key, value);
        }
    }

    public void visitTriple(String key, String type, String value) {
        if (delegate != null) {
            delegate.visitTriple(key, type, value);
        }
    }

    public DelegatingVisitor visitNested(final String key, final String name) {
        if (delegate != null) {
            return delegate.visitNested(key, name);
        }
        return null;
    }

    public DelegatingVisitor visitSection(String name) {
        if (delegate != null) {
            return delegate.visitSection(name);
        }
        return null;
    }

    public void visitEnd() {
        if (delegate != null) {
            delegate.visitEnd();
        }
    }
}
