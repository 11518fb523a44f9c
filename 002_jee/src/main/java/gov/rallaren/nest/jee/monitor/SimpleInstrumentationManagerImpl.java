/*
 * Stores points of interest as PoI entities and reads them back as PointOfInterest objects.
 * pointOfInterest reuses the PoIType, PoIGuid and PoIAttributeName rows that find returns for a
 * value, and persists new ones only when none exists. It then persists the point with its
 * attributes. getPointsOfInterest loads the points in a time range by named query, then applies
 * the other filters and the hit limit in Java.
 */
package gov.rallaren.nest.jee.monitor;

import gov.rallaren.nest.common.monitor.Attribute;
import gov.rallaren.nest.common.monitor.Level;
import gov.rallaren.nest.common.monitor.PointOfInterest;
import gov.rallaren.nest.common.monitor.SimpleInstrumentationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * This class stores points-of-interest in the persistence unit and looks them
 * up again.
 *
 */
@Stateless
public class SimpleInstrumentationManagerImpl implements SimpleInstrumentationManager {

	/**
	 * The {@link EntityManager} in which the points-of-interest are kept.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Create an instance.
	 */
	public SimpleInstrumentationManagerImpl() {
	}

	@Override
	public Collection<PointOfInterest> getPointsOfInterest(final Date start,
														   final Date end,
														   final int maxHits,
														   final String type,
														   final Level state,
														   final Integer status,
														   final String uuid,
														   final Map<String, String> attributes) {
		// Without an end, only the start bounds the query; both queries take the start as the
		// since parameter.
		final TypedQuery<PoI> query;
		if (null == end) {
			query = entityManager.createNamedQuery("pointsSince",
												   PoI.class);
		} else {
			query = entityManager.createNamedQuery("pointsBetween",
												   PoI.class)
								 .setParameter("before",
											   end);
		}
		query.setParameter("since",
						   start);
		final List<PointOfInterest> result = new ArrayList<>();
		for (final PoI point : query.getResultList()) {
			// The limit counts only points that passed the filters and is checked before each one,
			// so a maxHits of 0 or less gives an empty result. The result keeps the query's order.
			if (result.size() >= maxHits) {
				break;
			}
			// Each filter given as null matches every point.
			if ((null != type && !type.equals(point.getType().getValue())) //
				|| (null != state && state != point.getLevel()) //
				|| (null != status && !status.equals(point.getStatus())) //
				|| (null != uuid && (null == point.getGuid() || !uuid.equals(point.getGuid().getValue())))) {
				continue;
			}
			// Attributes are gathered both as a list for the result and as a map for the filter.
			// If a name repeats on one point, the map keeps its last value.
			final List<Attribute> pointAttributes = new ArrayList<>();
			final Map<String, String> attributeMap = new HashMap<>();
			for (final PoIAttribute attribute : point.getAttributes()) {
				pointAttributes.add(new Attribute(attribute.getName().getValue(),
												  attribute.getValue()));
				attributeMap.put(attribute.getName().getValue(),
								 attribute.getValue());
			}
			// Every requested entry must be present with an equal value: a point with input=a
			// matches {input=a} but not {input=b}. An empty map matches every point.
			if (null != attributes && !attributeMap.entrySet().containsAll(attributes.entrySet())) {
				continue;
			}
			result.add(new PointOfInterest(point.getWhenOccurred(),
										   point.getType().getValue(),
										   point.getLevel(),
										   point.getStatus(),
										   null == point.getGuid() ? null : point.getGuid().getValue(),
										   pointAttributes));
		}
		return result;
	}

	@Override
	public void pointOfInterest(final Date when,
								final String type,
								final Level state,
								final Integer status,
								final String uuid,
								final Map<String, String> attributes) {
		// The type row is looked up by its text and created only when the query finds none.
		PoIType poiType = find("getPoIType",
							   "type",
							   type,
							   PoIType.class);
		if (null == poiType) {
			poiType = new PoIType(type);
			entityManager.persist(poiType);
		}
		// With a null uuid no guid row is touched, and the point is stored without one.
		PoIGuid guid = null;
		if (null != uuid) {
			guid = find("getPoIGuid",
						"guid",
						uuid,
						PoIGuid.class);
			if (null == guid) {
				guid = new PoIGuid(uuid);
				entityManager.persist(guid);
			}
		}
		// The point is built before its attributes, since each PoIAttribute refers to it. It is
		// persisted last, after the list is set.
		final PoI point = new PoI(when,
								  poiType,
								  state,
								  status,
								  guid);
		final List<PoIAttribute> pointAttributes = new ArrayList<>();
		if (null != attributes) {
			for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
				PoIAttributeName name = find("getPoIAttributeName",
											 "name",
											 attribute.getKey(),
											 PoIAttributeName.class);
				if (null == name) {
					name = new PoIAttributeName(attribute.getKey());
					entityManager.persist(name);
				}
				pointAttributes.add(new PoIAttribute(point,
													 name,
													 attribute.getValue()));
			}
		}
		point.setAttributes(pointAttributes);
		entityManager.persist(point);
	}

	/**
	 * Returns the stored instance that the named query finds for the value, if
	 * any.
	 * 
	 * @param queryName
	 *            The name of the query.
	 * @param parameter
	 *            The name of the query's parameter.
	 * @param value
	 *            The value of the query's parameter.
	 * @param clazz
	 *            The class of the instance.
	 * @return The first instance found, or <code>null</code> when there is
	 *         none.
	 */
	private <T> T find(final String queryName,
					   final String parameter,
					   final String value,
					   final Class<T> clazz) {
		// getResultList is used instead of getSingleResult, so no match gives null rather than
		// NoResultException, and duplicate rows give the first rather than
		// NonUniqueResultException.
		final List<T> found = entityManager.createNamedQuery(queryName,
															 clazz)
										   .setParameter(parameter,
														 value)
										   .getResultList();
		if (found.isEmpty()) {
			return null;
		}
		return found.get(0);
	}

}
