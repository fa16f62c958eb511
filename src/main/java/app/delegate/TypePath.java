package app.delegate;

/** Handed in by the caller of {@link ForwardingVisitor#addTypeAnnotation} and passed through. */
public interface TypePath {}
