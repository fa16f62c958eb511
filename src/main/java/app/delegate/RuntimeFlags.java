package app.delegate;

/** Returned by the delegate from {@link ForwardingVisitor#addMethod}. */
public interface RuntimeFlags {}
