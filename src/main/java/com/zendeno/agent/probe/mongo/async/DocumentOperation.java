/*
 * Declares abstract accessors, each reading one part of a document from a raw target object, on
 * top of the named operation base.
 */
package com.zendeno.agent.probe.mongo.async;

public abstract class DocumentOperation extends OperationBase {
    public DocumentOperation(String name) {
        super(name);
    }

    public abstract String getDocumentId(Object target);

    public abstract Object getDocument(Object target);

    public abstract String getDocumentText(Object target);

    public abstract Object getDocumentValue(Object target);
}
