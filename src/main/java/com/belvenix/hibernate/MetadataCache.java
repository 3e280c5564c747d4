package com.belvenix.hibernate;

import com.belvenix.log.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * Caches Metadata based on Configuration
 */
public class MetadataCache {
    private static Logger log = new Logger(MetadataCache.class.getName());
    
    /**
     * Keys are Configuration instances in a HashMap, so lookup depends on Configuration's equals
     * and hashCode.
     */
    private static final HashMap<Configuration, Metadata> metadataCache = new HashMap<Configuration, Metadata>();

    /**
     * Get the {@link Metadata} for the given {@link Configuration} from the cache, building it if not yet cached
     * 
     * @param config The {@link Configuration} for which metadata is needed 
     * @return {@link Metadata} from the cache if available, or created and cached
     */
    public static synchronized Metadata get(Configuration config) {
        log.debug("Serving metadata for " + config + " from cache");
        return MetadataCache.get(config, false);
    }
    
    /**
     * Get the {@link Metadata} for the given {@link Configuration} from the cache
     * 
     * If not present in the cache, a new {@link Metadata} will be created and cached regardless of <var>rebuild</var>
     * 
     * @param config The {@link Configuration} for which metadata is needed 
     * @param rebuild Force a rebuild of the metadata
     * @return {@link Metadata} from the cache if available, or created and cached
     */
    public static synchronized Metadata get(Configuration config, boolean rebuild) {
        // A rebuild replaces the cached entry, so later get calls without rebuild return the new
        // Metadata.
        if (metadataCache.containsKey(config) && ! rebuild) {
            return metadataCache.get(config);
        }
        else {
            log.info("Rebuilding metadata for " + config);
            try {
                // the MetadataSources are only reachable through a private field of Configuration
                Field metadataSourcesField = Configuration.class.getDeclaredField("metadataSources");
                // Depends on Configuration keeping a private field named "metadataSources"; if it
                // is absent a RuntimeException is thrown.
                metadataSourcesField.setAccessible(true);
                MetadataSources metadataSources = (MetadataSources) metadataSourcesField.get(config);
                // Hibernate 6 needs the Configuration's settings (connection, dialect) to build metadata;
                // sources on a bare bootstrap registry (Spring's LocalSessionFactoryBuilder) get them here
                Metadata metadata = metadataSources.getServiceRegistry() instanceof BootstrapServiceRegistry
                        ? metadataSources.getMetadataBuilder(new StandardServiceRegistryBuilder((BootstrapServiceRegistry) metadataSources.getServiceRegistry())
                                .applySettings(config.getProperties()).build()).build()
                        : metadataSources.buildMetadata();
                
                metadataCache.put(config, metadata);
                
                return metadata;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException("Unable to extract MetadataSources from Configuration", e);
            }
        }
    }
    
    /**
     * Remove a {@link Metadata} entry from the cache by its {@link Configuration} key
     * 
     * @param config The {@link Configuration} for which metadata should be removed
     */
    public static synchronized void remove(Configuration config) {
        log.debug("Removing metadata for " + config);
        if (metadataCache.containsKey(config)) {
            metadataCache.remove(config);
        }
    }
    
    /**
     * Remove all {@link Metadata} from the cache
     */
    public static synchronized void invalidateCache() {
        log.info("Invalidating the cache.  All bindings will be removed.");
        metadataCache.clear();
    }
}
