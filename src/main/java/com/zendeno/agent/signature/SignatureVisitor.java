/*
 * Defines the callbacks a signature parser drives, with do-nothing defaults so a subclass
 * overrides only what it needs. For a class or method signature the calls come in a fixed order:
 * formal type parameters, each followed by its optional class bound and interface bounds, then
 * either parameter, return and exception types, or the superclass and interfaces. Methods that
 * return a visitor choose who receives the nested type. Every default returns this, so without
 * overrides all nested calls land on one instance in the order the types appear.
 */
package com.zendeno.agent.signature;

public abstract class SignatureVisitor {

    /**
     * Mark for an "extends" type argument.
     */
    public final static char EXTENDS_MARK = '+';

    /**
     * Mark for a "super" type argument.
     */
    public final static char SUPER_MARK = '-';

    /**
     * Mark for an exact type argument.
     */
    public final static char INSTANCEOF_MARK = '=';

    /**
     * The API version implemented by this visitor.
     */
    protected final int api;

    /**
     * Constructs a new {@link SignatureVisitor}.
     *
     * @param api the API version implemented by this visitor.
     */
    protected SignatureVisitor(final int api) {
        // supported API versions
        if (api != 589824 && api != 524288 && api != 458752 && api != 393216 && api != 327680
                && api != 262144 && api != 17432576) {
            // Only the fixed values listed above are accepted, and the check runs before the field
            // is set, so no visitor is built with any other value.
            throw new IllegalArgumentException("Unsupported api " + api);
        }
        this.api = api;
    }

    /**
     * Visits a formal type parameter.
     *
     * @param name the name of the formal parameter.
     */
    public void visitFormalTypeParameter(final String name) {
    }

    /**
     * Visits the class bound of the last visited formal type parameter.
     *
     * @return a non null visitor to visit the signature of the class bound.
     */
    public SignatureVisitor visitClassBound() {
        // Returning this means the bound's own type callbacks, such as visitClassType and
        // visitEnd, arrive on this same visitor right after visitFormalTypeParameter.
        return this;
    }

    /**
     * Visits an interface bound of the last visited formal type parameter.
     *
     * @return a non null visitor to visit the signature of the interface
     * bound.
     */
    public SignatureVisitor visitInterfaceBound() {
        return this;
    }

    /**
     * Visits the type of the super class.
     *
     * @return a non null visitor to visit the signature of the super class
     * type.
     */
    public SignatureVisitor visitSuperclass() {
        // For a class signature this is the first call after the formal type parameters, so it
        // marks the end of that block.
        return this;
    }

    /**
     * Visits the type of an interface implemented by the class.
     *
     * @return a non null visitor to visit the signature of the interface
     * type.
     */
    public SignatureVisitor visitInterface() {
        return this;
    }

    /**
     * Visits the type of a method parameter.
     *
     * @return a non null visitor to visit the signature of the parameter type.
     */
    public SignatureVisitor visitParameterType() {
        // Called once per parameter, before that parameter's type callbacks; a method with no
        // parameters gets no call here and goes straight to visitReturnType.
        return this;
    }

    /**
     * Visits the return type of the method.
     *
     * @return a non null visitor to visit the signature of the return type.
     */
    public SignatureVisitor visitReturnType() {
        return this;
    }

    /**
     * Visits the type of a method exception.
     *
     * @return a non null visitor to visit the signature of the exception
     * type.
     */
    public SignatureVisitor visitExceptionType() {
        // Called once per exception type, always after the return type.
        return this;
    }

    /**
     * Visits a signature corresponding to a primitive type.
     *
     * @param descriptor the descriptor of the primitive type, or 'V' for
     *                   {@code void}.
     */
    public void visitBaseType(final char descriptor) {
    }

    /**
     * Visits a signature corresponding to a type variable.
     *
     * @param name the name of the type variable.
     */
    public void visitTypeVariable(final String name) {
    }

    /**
     * Visits a signature corresponding to an array type.
     *
     * @return a non null visitor to visit the signature of the array element
     * type.
     */
    public SignatureVisitor visitArrayType() {
        // The element type follows on the returned visitor; nested arrays repeat this call once
        // per dimension.
        return this;
    }

    /**
     * Starts the visit of a signature corresponding to a class or interface
     * type.
     *
     * @param name the internal name of the class or interface.
     */
    public void visitClassType(final String name) {
    }

    /**
     * Visits an inner class.
     *
     * @param name the local name of the inner class in its enclosing class.
     */
    public void visitInnerClassType(final String name) {
    }

    /**
     * Visits an unbounded type argument of the last visited class or inner
     * class type.
     */
    public void visitUnboundedTypeArgument() {
    }

    /**
     * Visits a type argument of the last visited class or inner class type.
     *
     * @param wildcard '+', '-' or '='.
     * @return a non null visitor to visit the signature of the type argument.
     */
    public SignatureVisitor visitTypeArgument(final char wildcard) {
        // The argument's type callbacks follow on the returned visitor; '*' arguments go to
        // visitUnboundedTypeArgument instead and never pass through here.
        return this;
    }

    /**
     * Ends the visit of a signature corresponding to a class or interface
     * type.
     */
    public void visitEnd() {
    }
}
