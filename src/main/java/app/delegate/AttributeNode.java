package app.delegate;

/** Handed in by the caller of {@link ForwardingVisitor#addAttribute} and passed through. */
public interface AttributeNode {}
