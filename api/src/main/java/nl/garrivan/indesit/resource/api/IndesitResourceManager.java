package nl.garrivan.indesit.resource.api;

/**
 * The basic resource manager for the asset.
 * 
 * 
 */
public interface IndesitResourceManager {

}
