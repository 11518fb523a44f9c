package gov.rallaren.nest.jee.watching;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;

/**
 * This class provides the default implementation of the {@link Watcher} class.
 *
 */
@Stateless
public class WatcherImpl extends Watcher {

	/**
	 * The {@link javax.persistence.EntityManager}.
	 */
    @Inject
    @WatcherDB
    private EntityManager entityManager;
    
	/**
	 * Create an instance.
	 */
	public WatcherImpl() {
	}

	/**
	 * Returns the {@link EntityManager} that is associated with this instance.
	 * 
	 * @return The {@link EntityManager} that is associated with this instance.
	 */
	@Override
	public EntityManager getEntityManager() {
		// The container fills this through the WatcherDB qualifier. An instance made with new
		// outside the container returns null.
		return entityManager;
	}

}
