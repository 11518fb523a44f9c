package gov.rallaren.nest.common.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class provides an XML-based method for communicating arbitrary
 * name-value pairs between this code an external scripts. It is assumed that
 * this method is used to pass data to a script using the command line and for a
 * script to return data to it in an XML report.
 */
@XmlRootElement(name = "script_data")
public class ScriptData {

	/**
	 * This inner class represents a single entry of data in an instance of
	 * {@link ScriptData}.
	 */
	@XmlType(propOrder = { "name", "value" })
	public static class Datum {

		/**
		 * This field represents the name of the entry.
		 */
		private String name;

		/**
		 * This field represents the value of the entry.
		 */
		private String value;

		/**
		 * Create an uninitialized instance.
		 */
		protected Datum() {
		}

		/**
		 * Create an instance for the specified name and value.
		 *
		 * @param name
		 *            the name of the entry
		 * @param value
		 *            the value of the entry
		 */
		public Datum(String name,
					 String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * This method returns the name of this instance.
		 * @return the name of this instance
		 */
		@XmlElement
		public String getName() {
			return name;
		}

		/**
		 * This method returns the value of this instance.
		 * @return the value of this instance
		 */
		@XmlElement
		public String getValue() {
			return value;
		}

		/**
		 * This method sets the name of this instance.
		 * @param name the name to be used
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * This method sets the value of this instance.
		 * @param value the value to be used
		 */
		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * This field is used to contain the entries of this instance.
	 */
	private Collection<Datum> data = new ArrayList<>();

	/**
	 * Create an uninitialized instance.
	 */
	protected ScriptData() {
	}

	/**
	 * Create an instance for the specified entries.
	 * @param data the entries to be contained in this instance
	 */
	public ScriptData(Collection<Datum> data) {
		// setData keeps the given collection itself, not a copy. Later changes by the caller show
		// through, and updateDatum and removeDatum modify that same collection.
		setData(data);
	}

	/**
	 * Create an instance for the specified entries. 
	 * @param data the entries to be used
	 */
	public ScriptData(Datum[] data) {
		// The entries are appended in array order. A null array fails with a NullPointerException.
		for (Datum datum : data) {
			this.data.add(datum);
		}
	}

	/**
	 * This method returns the value of the datum with the specified name.
	 * @param name the name of the datum to be returned
	 * @return the value of the datum with the specified name, null if the datum
	 * was not found
	 */
	public String getDatum(String name) {
		// The scan is linear, and when names are duplicated the first matching datum wins.
		Iterator<Datum> iterator = data.iterator();
		while (iterator.hasNext()) {
			Datum datum = iterator.next();
			// A null name throws a NullPointerException, and a datum whose name is null never
			// matches.
			if (name.equals(datum.getName())) {
				return datum.getValue();
			}
		}
		return null;
	}

	/**
	 * This method returns the data contained in this instance.
	 * @return the data contained in this instance
	 */
	@XmlElement
	public Collection<Datum> getData() {
		return data;
	}

	/**
	 * This method removes the datum with the specified name.
	 * @param name the name contained by the datum to be removed
	 */
	public void removeDatum(String name) {
		Iterator<Datum> iterator = data.iterator();
		while (iterator.hasNext()) {
			Datum datum = iterator.next();
			// Only the first datum with this name is removed; any later duplicates remain.
			if (name.equals(datum.getName())) {
				iterator.remove();
				return;
			}
		}
	}

	/**
	 * This method sets the data contained in this instance.
	 * @param data the data to be used
	 */
	public void setData(Collection<Datum> data) {
		this.data = data;
	}

	/**
	 * This method updates the datum with the specified name.
	 * @param name the name of the datum to be updated
	 * @param value the value to be used in the update
	 */
	public void updateDatum(String name,
							String value) {
		Iterator<Datum> iterator = data.iterator();
		while (iterator.hasNext()) {
			Datum datum = iterator.next();
			// The value of the first match is replaced in place.
			if (name.equals(datum.getName())) {
				datum.setValue(value);
				return;
			}
		}
		// If no datum has this name, a new one is appended, so updating also adds missing entries.
		data.add(new Datum(name,
						   value));
	}
}
