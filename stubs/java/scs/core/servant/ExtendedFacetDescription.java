/*
 * Stand-in: facet description of the component model, written from the calls that
 * openbus.util makes. Not the published library.
 */
package scs.core.servant;

/**
 * Descrição de uma faceta a ser criada pelo {@link ComponentBuilder}.
 */
public class ExtendedFacetDescription {

	String name;

	String interfaceName;

	String className;

	/**
	 * @param name
	 *            nome da faceta.
	 * @param interfaceName
	 *            identificador da interface da faceta.
	 * @param className
	 *            classe do servant, com um construtor público sem argumentos.
	 */
	public ExtendedFacetDescription(String name, String interfaceName,
			String className) {
		this.name = name;
		this.interfaceName = interfaceName;
		this.className = className;
	}
}
