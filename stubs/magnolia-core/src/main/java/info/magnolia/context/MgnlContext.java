package info.magnolia.context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * Stand-in for the host's context, which no registry serves: it hands out sessions of a real Jackrabbit
 * repository kept in the folder named by the system property {@value #HOME_PROPERTY} (target/repository by
 * default), logged in as its admin; a workspace that does not exist yet is created on first use.
 */
public class MgnlContext {

    public static final String HOME_PROPERTY = "magnolia.repositories.home";

    private static RepositoryImpl repository;

    private static final Map<String, Session> sessions = new HashMap<String, Session>();

    /**
     * Sessions are cached per workspace for the whole JVM, and a missing workspace is created.
     * Magnolia's own MgnlContext instead delegates to the context set for the current thread.
     */
    public static synchronized Session getJCRSession(String workspaceName) throws RepositoryException {
        Session session = sessions.get(workspaceName);
        if (session == null) {
            try {
                session = login(workspaceName);
            } catch (NoSuchWorkspaceException e) {
                Session defaultSession = login(null);
                defaultSession.getWorkspace().createWorkspace(workspaceName);
                defaultSession.logout();
                session = login(workspaceName);
            }
            sessions.put(workspaceName, session);
        }
        return session;
    }

    private static Session login(String workspaceName) throws RepositoryException {
        if (repository == null) {
            try {
                File home = new File(System.getProperty(HOME_PROPERTY, "target/repository"));
                home.mkdirs();
                repository = RepositoryImpl.create(RepositoryConfig.install(home));
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(repository::shutdown));
        }
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspaceName);
    }
}
