package com.zendeno.agent.probe.callee;

public class DefinitionException extends RuntimeException {
    private String className;
    private String memberName;
    private String detail = "";

    public DefinitionException(String s) {
        super(s);
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String getMessage() {
        if(className==null && memberName==null) {
            return super.getMessage();
        }
        return super.getMessage() + " for " + memberName + detail + " in " + className;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
