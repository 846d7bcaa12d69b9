/*
 * Rebuilds a signature string from visitor callbacks, so feeding it a parser's events reproduces
 * the input, and toString returns the result. Brackets are written lazily. '<' comes before the
 * first formal parameter or type argument and '>' when that block closes. '(' comes before the
 * first parameter or at the return type. The nesting bit stack decides whether a class type needs
 * '>' before its '.' or ';'.
 */
package com.zendeno.agent.signature;

public class SignatureWriter extends SignatureVisitor {

	/** The builder used to construct the visited signature. */
	private final StringBuilder buffer;

	/** Whether formal type parameters have been visited. */
	private boolean inFormalTypeParams;

	/** Whether method parameters have been visited. */
	private boolean inParams;

	/**
	 * Stack used to keep track of class types that have arguments. Each element
	 * of this stack is a boolean encoded in one bit. The top of the stack is
	 * the lowest order bit. Pushing false = *2, pushing true = *2+1, popping =
	 * /2.
	 */
	private int nesting = 1;

	public SignatureWriter() {
		this(new StringBuilder());
	}

	/**
	 * Private so that only visitTypeArgument creates a writer sharing another's buffer; that
	 * writer has its own flags and its own nesting stack.
	 */
	private SignatureWriter(final StringBuilder sb) {
		super(589824);
		this.buffer = sb;
	}

	@Override
	public void visitFormalTypeParameter(final String name) {
		if (!inFormalTypeParams) {
			inFormalTypeParams = true;
			buffer.append('<');
		}
		buffer.append(name);
		buffer.append(':');
	}

	@Override
	public SignatureVisitor visitClassBound() {
		// A class bound needs no marker: it follows the ':' written with the parameter name.
		return this;
	}

	@Override
	public SignatureVisitor visitInterfaceBound() {
		// Each interface bound adds one more ':', giving V::Ljava/lang/Runnable; when there is no
		// class bound.
		buffer.append(':');
		return this;
	}

	@Override
	public SignatureVisitor visitSuperclass() {
		closeTypeParams();
		return this;
	}

	@Override
	public SignatureVisitor visitInterface() {
		return this;
	}

	@Override
	public SignatureVisitor visitParameterType() {
		closeTypeParams();
		if (!inParams) {
			inParams = true;
			buffer.append('(');
		}
		return this;
	}

	@Override
	public SignatureVisitor visitReturnType() {
		closeTypeParams();
		// A method with no parameters never called visitParameterType, so '(' is written here to
		// keep the pair balanced.
		if (!inParams) {
			// if no parameter was visited, visitParameterType has not been
			// called yet
			buffer.append('(');
		}
		buffer.append(')');
		return this;
	}

	@Override
	public SignatureVisitor visitExceptionType() {
		buffer.append('^');
		return this;
	}

	@Override
	public void visitBaseType(final char descriptor) {
		buffer.append(descriptor);
	}

	@Override
	public void visitTypeVariable(final String name) {
		buffer.append('T');
		buffer.append(name);
		buffer.append(';');
	}

	@Override
	public SignatureVisitor visitArrayType() {
		buffer.append('[');
		return this;
	}

	@Override
	public void visitClassType(final String name) {
		// The shift that follows pushes a false bit: this class has no type arguments yet.
		buffer.append('L');
		buffer.append(name);
		// stack used to keep track of class types that have arguments
		nesting <<= 1;
	}

	@Override
	public void visitInnerClassType(final String name) {
		// Closes the enclosing segment first, writing its '>' if it had arguments, then pushes a
		// fresh bit for the inner name.
		closeNesting();
		buffer.append('.');
		buffer.append(name);
		nesting <<= 1;
	}

	@Override
	public void visitUnboundedTypeArgument() {
		// Only the first argument of a class writes '<'; setting the low bit makes closeNesting
		// write the matching '>'.
		if ((nesting & 1) == 0) {
			nesting = nesting | 1;
			buffer.append('<');
		}
		buffer.append('*');
	}

	@Override
	public SignatureVisitor visitTypeArgument(final char wildcard) {
		if ((nesting & 1) == 0) {
			nesting = nesting | 1;
			buffer.append('<');
		}
		if (wildcard != SignatureVisitor.INSTANCEOF_MARK) { // skip for '='
			buffer.append(wildcard);
		}
		// nesting started at 1, so bit 31 set means 31 levels are in use and one more shift would
		// lose the top; deeper arguments then go to a fresh writer with its own stack on the same
		// buffer.
		return (nesting & 0x8000_0000) == 0 ? this: new SignatureWriter(buffer);
	}

	@Override
	public void visitEnd() {
		closeNesting();
		buffer.append(';');
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	private void closeTypeParams() {
		if (inFormalTypeParams) {
			inFormalTypeParams = false;
			buffer.append('>');
		}
	}

	private void closeNesting() {
		// Example: for a List with a String argument, nesting goes 10, 11, 110 and back to 11
		// after the argument's visitEnd; the outer visitEnd then sees the low bit, writes '>' and
		// drops to 1.
		if ((nesting & 1) == 1) {
			buffer.append('>');
		}
		nesting = nesting >>> 1;
	}
}
