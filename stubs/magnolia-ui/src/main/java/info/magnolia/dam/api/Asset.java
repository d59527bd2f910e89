package info.magnolia.dam.api;

/**
 * Stand-in for the host's asset type, which no registry serves: a marker for the bean that an asset field edits.
 */
public interface Asset {
}
