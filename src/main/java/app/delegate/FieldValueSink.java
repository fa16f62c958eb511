package app.delegate;

/** Returned by the delegate from {@link ForwardingVisitor#addFieldValue}. */
public interface FieldValueSink {}
