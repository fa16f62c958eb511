package app.delegate;

/** Returned by the delegate from {@link ForwardingVisitor#addFieldInfo}. */
public interface FieldSink {}
