package gov.rallaren.nest.jee.watching;

import javax.enterprise.inject.Produces;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * This class produces the {@link WatcherDB} {@link EntityManager} from the
 * persistence unit.
 */
public class WatcherDBProducer {

	/**
	 * The container's {@link EntityManager} for the persistence unit.
	 */
	@Produces
	@WatcherDB
	@PersistenceContext
	private EntityManager entityManager;

}
