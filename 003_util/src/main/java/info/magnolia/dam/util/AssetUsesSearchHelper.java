package info.magnolia.dam.util;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.RuntimeRepositoryException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for finding usages of assets in magnolia.
 * 
 */
public class AssetUsesSearchHelper {

    private static final String WEBSITE_WORKSPACE = "website";
    private static Logger log = LoggerFactory.getLogger(AssetUsesSearchHelper.class);

    /**
     * Find all references to an asset. Since the identifier for this node could be used several times or in different
     * properties, the same node may be returned more than once.
     * 
     * @param assetNode the asset node whose identifier is searched for
     * @return identifiers of the nodes that contain the asset's identifier
     */
    protected static List<String> getAllIdentifiers(Node assetNode) {
            // When nothing matches, an empty list is returned, never null.
            List<String> uuids = new ArrayList<String>();

            try {

                // single quotes are doubled so the identifier stays inside the string literal
                String query = "select * from [nt:base] where contains([nt:base].*,'" + assetNode.getIdentifier().replace("'", "''") + "')";

                // The query runs through the current context's session on the WEBSITE_WORKSPACE
                // workspace, so only nodes that this session can see are found.
                QueryManager qm = MgnlContext.getJCRSession(WEBSITE_WORKSPACE).getWorkspace().getQueryManager();
                Query q = qm.createQuery(query, Query.JCR_SQL2);
                QueryResult queryResult = q.execute();
                NodeIterator iter = queryResult.getNodes();
                while (iter.hasNext()) {
                    // Identifiers are appended in result order with no deduplication.
                    uuids.add(iter.nextNode().getIdentifier());
                }

            }  catch (RepositoryException e) {
                // Wrapped unchecked so callers need not declare RepositoryException; a failure
                // returns no partial list.
                throw new RuntimeRepositoryException(e);
            }

            return uuids;

    }
    
    /**
     * Returns a list of node identifiers which are currently using the provided asset node.
     * @param assetNode the asset node
     * @see #getAllIdentifiers(Node)
     * @return identifiers of the nodes using the asset
     */
    public static List<String> getAssetNodeUses(Node assetNode) {
        return getAllIdentifiers(assetNode);
    }
    
    /**
     * Returns true when the asset node is referenced in some other node, false otherwise.
     */
    public static boolean isAssetUsed(Node assetNode) {
        List<String> assetNodeUses = getAssetNodeUses(assetNode);
        // Any single match, including a repeated identifier, counts as a use.
        return !assetNodeUses.isEmpty();
    }
    
}
