/*
 * Stand-in: component builder of the component model, written from the calls that
 * openbus.util makes. Not the published library.
 */
package scs.core.servant;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

import scs.core.ComponentId;
import scs.core.IComponentHelper;

/**
 * Cria componentes e ativa suas facetas no POA.
 */
public class ComponentBuilder {

	private POA poa;

	/**
	 * @param poa
	 *            POA onde as facetas e o componente são ativados.
	 * @param orb
	 *            ORB do POA.
	 */
	public ComponentBuilder(POA poa, ORB orb) {
		this.poa = poa;
	}

	/**
	 * Cria um componente, instanciando cada faceta pelo nome da sua classe.
	 * 
	 * @param facets
	 *            facetas do componente.
	 * @param receptacles
	 *            receptáculos (não usados).
	 * @param id
	 *            identificador do componente.
	 * @return o contexto do componente criado.
	 */
	public ComponentContext newComponent(ExtendedFacetDescription[] facets,
			Object[] receptacles, ComponentId id) throws Exception {
		ComponentContext context = new ComponentContext(id);
		for (ExtendedFacetDescription facet : facets) {
			Servant servant = (Servant) Class.forName(facet.className)
					.getConstructor().newInstance();
			org.omg.CORBA.Object reference = poa.servant_to_reference(servant);
			context.facetsByName.put(facet.name, reference);
			context.facetsByInterface.put(facet.interfaceName, reference);
		}
		context.component = IComponentHelper.narrow(poa
				.servant_to_reference(context));
		return context;
	}
}
