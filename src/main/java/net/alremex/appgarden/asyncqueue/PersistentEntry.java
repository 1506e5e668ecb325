package net.alremex.appgarden.asyncqueue;

import java.io.Serializable;

/**
 * Base interface for object that can be persisted by the {@link PersistentQueue} class. All object must be serializable and must
 * implement this interface.
 *
 */
public interface PersistentEntry extends Serializable  {
}
