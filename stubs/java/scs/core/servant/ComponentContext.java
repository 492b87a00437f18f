/*
 * Stand-in: component context of the component model, written from the calls that
 * openbus.util makes. Not the published library.
 */
package scs.core.servant;

import java.util.HashMap;
import java.util.Map;

import scs.core.ComponentId;
import scs.core.IComponent;
import scs.core.IComponentPOA;

/**
 * Componente criado pelo {@link ComponentBuilder}: serve a interface
 * IComponent com as facetas dele.
 */
public class ComponentContext extends IComponentPOA {

	final Map<String, org.omg.CORBA.Object> facetsByName = new HashMap<String, org.omg.CORBA.Object>();

	final Map<String, org.omg.CORBA.Object> facetsByInterface = new HashMap<String, org.omg.CORBA.Object>();

	IComponent component;

	private ComponentId id;

	ComponentContext(ComponentId id) {
		this.id = id;
	}

	/**
	 * @return a referência CORBA do componente.
	 */
	public IComponent getIComponent() {
		return component;
	}

	@Override
	public org.omg.CORBA.Object getFacet(String facetInterface) {
		return facetsByInterface.get(facetInterface);
	}

	@Override
	public org.omg.CORBA.Object getFacetByName(String facet) {
		return facetsByName.get(facet);
	}

	@Override
	public ComponentId getComponentId() {
		return id;
	}
}
