/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.jdit.api.infra.Service.
 * No es el código del fabricante; sólo los miembros que llama PRET, sobre el registro OSGi real.
 */
package es.selbezo.adht.jdit.api.infra;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Registro y búsqueda de los servicios de los bundles
 */
public class Service {

	/** Contexto del último bundle que ha registrado servicios */
	private static BundleContext contexto;

	private Service() {
	}

	/**
	 * Registra el servicio en el registro OSGi del contexto.
	 * @param context contexto del bundle
	 * @param clase interfaz del servicio
	 * @param servicio implementación
	 */
	public static <T> void register(BundleContext context, Class<T> clase, T servicio) {
		contexto = context;
		context.registerService(clase, servicio, null);
	}

	/**
	 * Devuelve el servicio registrado para la interfaz, o null si no lo hay.
	 * @param clase interfaz del servicio
	 * @return T
	 */
	public static <T> T get(Class<T> clase) {
		if (contexto == null) {
			return null;
		}
		ServiceReference<T> referencia = contexto.getServiceReference(clase);
		return referencia == null ? null : contexto.getService(referencia);
	}
}
