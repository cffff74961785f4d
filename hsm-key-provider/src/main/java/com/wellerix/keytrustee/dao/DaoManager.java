package com.wellerix.keytrustee.dao;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class DaoManager {
   private PersistenceManagerFactory pmf;
   /**
    * Each thread lazily gets its own persistence manager of this DaoManager's factory.
    */
   ThreadLocal<PersistenceManager> PERSISTENCE_MANAGER;

    public void setPersistenceManagerFactory(PersistenceManagerFactory pmf) {
        this.pmf = pmf;
        // Replaces the ThreadLocal, so managers of the previous factory are no longer returned.
        this.PERSISTENCE_MANAGER = new ThreadLocal<PersistenceManager>();
    }
    
    /**
     * Returns null until a factory has been set.
     */
    public PersistenceManager getPersistenceManager(){
        PersistenceManager pm = null;
        if (PERSISTENCE_MANAGER!=null){
            pm = PERSISTENCE_MANAGER.get();
            if (pm == null) {
                if (pmf!=null){
                    pm = pmf.getPersistenceManager();
                    PERSISTENCE_MANAGER.set(pm);
                }
            }
        }
        
        return pm;
    }

}
