/*
 * Stores two assets in the dam workspace and three pages in the website workspace, two of which
 * reference the first asset by "jcr:" plus its identifier. It then prints each asset's uses from
 * AssetUsesSearchHelper and whether it counts as used. The page identifiers are printed first so
 * that the uses can be matched to pages.
 */
package info.magnolia.dam.examples;

import info.magnolia.context.MgnlContext;
import info.magnolia.dam.util.AssetUsesSearchHelper;

import javax.jcr.Node;
import javax.jcr.Session;

/** Does the host's part: stores an asset and pages, some of which reference it, then asks where assets are used. */
public class AssetUsesExample {

    public static void main(String[] args) throws Exception {
        Session dam = MgnlContext.getJCRSession("dam");
        Node asset = dam.getRootNode().addNode("office-photo");
        Node unused = dam.getRootNode().addNode("old-logo");
        // The dam session is saved before the pages refer to the asset, so its identifier is
        // persisted.
        dam.save();

        Session website = MgnlContext.getJCRSession("website");
        Node home = website.getRootNode().addNode("home");
        home.setProperty("image", "jcr:" + asset.getIdentifier());
        Node news = website.getRootNode().addNode("news");
        // The property name differs from home's image, so the reference is matched by its value,
        // whatever the property is called.
        news.setProperty("teaserImage", "jcr:" + asset.getIdentifier());
        Node contact = website.getRootNode().addNode("contact");
        // Text without the "jcr:" reference form, so contact is expected not to appear among the
        // uses.
        contact.setProperty("text", "no images here");
        website.save();
        System.out.println("pages: home " + home.getIdentifier() + ", news " + news.getIdentifier() + ", contact "
                + contact.getIdentifier());

        // The unreferenced asset shows the empty case: no uses, and a used flag of false.
        for (Node node : new Node[] { asset, unused }) {
            System.out.println(node.getName() + " " + node.getIdentifier() + " is used by "
                    + AssetUsesSearchHelper.getAssetNodeUses(node) + ", used: " + AssetUsesSearchHelper.isAssetUsed(node));
        }
    }
}
