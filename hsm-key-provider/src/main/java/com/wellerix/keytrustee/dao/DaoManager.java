package com.wellerix.keytrustee.dao;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public class DaoManager {
   private PersistenceManagerFactory pmf;
   /**
    * Each thread lazily gets its own persistence manager of this DaoManager's factory.
    */
   ThreadLocal<PersistenceManager> threadPersistenceManager;

    public void setPersistenceManagerFactory(PersistenceManagerFactory pmf) {
        this.pmf = pmf;
        // Replaces the ThreadLocal, so managers of the previous factory are no longer returned.
        this.threadPersistenceManager = new ThreadLocal<PersistenceManager>();
    }
    
    /**
     * Returns null until a factory has been set.
     */
    public PersistenceManager getPersistenceManager(){
        PersistenceManager pm = null;
        if (threadPersistenceManager!=null){
            pm = threadPersistenceManager.get();
            if (pm == null) {
                if (pmf!=null){
                    pm = pmf.getPersistenceManager();
                    threadPersistenceManager.set(pm);
                }
            }
        }
        
        return pm;
    }

}
