package info.magnolia.jcr;

import javax.jcr.RepositoryException;

/**
 * Stand-in for the host's unchecked repository exception, which no registry serves: wraps a
 * {@link RepositoryException}.
 */
public class RuntimeRepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only the cause constructor exists here; Magnolia's class also takes a message.
     */
    public RuntimeRepositoryException(RepositoryException cause) {
        super(cause);
    }
}
