/**
 * Places every element of this package's JAXB classes in one schema namespace, including
 * namespace-qualified nested elements.
 */
@XmlSchema(namespace = "http://nest.rallaren.gov/spade", elementFormDefault = XmlNsForm.QUALIFIED)
package gov.rallaren.nest.spade.registry.xml.bind;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
