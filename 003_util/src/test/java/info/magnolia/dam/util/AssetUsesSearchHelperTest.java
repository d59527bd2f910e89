/*
 * Stores two assets and three pages in the dam and website workspaces. It then checks that
 * AssetUsesSearchHelper finds the nodes whose properties hold "jcr:" plus the asset's identifier,
 * and reports no uses for an unreferenced asset. A second test checks that a RepositoryException
 * raised by the node surfaces as the unchecked RuntimeRepositoryException.
 */
package info.magnolia.dam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.RuntimeRepositoryException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;

import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.Test;

public class AssetUsesSearchHelperTest {

    @Test
    public void findsThePagesThatReferenceTheAsset() throws Exception {
        Session dam = MgnlContext.getJCRSession("dam");
        Node asset = dam.getRootNode().addNode("used-asset");
        Node unused = dam.getRootNode().addNode("unused-asset");
        // The dam session is saved before the pages refer to the assets, so their identifiers are
        // persisted.
        dam.save();

        Session website = MgnlContext.getJCRSession("website");
        Node home = website.getRootNode().addNode("home");
        // A reference is stored as a string property made of "jcr:" and the asset identifier.
        home.setProperty("image", "jcr:" + asset.getIdentifier());
        Node about = website.getRootNode().addNode("about");
        // The expected use is the nested teaser node that holds the property, not its parent page
        // about.
        about.addNode("teaser").setProperty("link", "jcr:" + asset.getIdentifier());
        // A property with other text must not count as a use.
        website.getRootNode().addNode("contact").setProperty("image", "none");
        website.save();

        // The results are compared as sets, since the order of the uses is not part of what is
        // checked.
        assertEquals(new HashSet<String>(Arrays.asList(home.getIdentifier(), about.getNode("teaser").getIdentifier())),
                new HashSet<String>(AssetUsesSearchHelper.getAssetNodeUses(asset)));
        assertTrue(AssetUsesSearchHelper.isAssetUsed(asset));
        assertTrue(AssetUsesSearchHelper.getAssetNodeUses(unused).isEmpty());
        assertFalse(AssetUsesSearchHelper.isAssetUsed(unused));
    }

    @Test(expected = RuntimeRepositoryException.class)
    public void aRepositoryExceptionComesOutUnchecked() {
        // Jackrabbit hands out a closed session's identifiers without a check, so this node fails as one would
        Node asset = (Node) Proxy.newProxyInstance(Node.class.getClassLoader(), new Class<?>[] { Node.class },
                (proxy, method, args) -> {
                    throw new InvalidItemStateException("the session is closed");
                });
        AssetUsesSearchHelper.isAssetUsed(asset);
    }
}
