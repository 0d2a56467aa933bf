/*
 * Sustituto (stand-in) de la plataforma del fabricante: es.selbezo.adht.jdit.api.infra.Service.
 * No es el código del fabricante; sólo los miembros que llama PRET, sobre el registro OSGi real
 * y el servidor web de la plataforma (Plataforma).
 */
package es.selbezo.adht.jdit.api.infra;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Registro y búsqueda de los servicios de los bundles
 */
public class Service {

	/** Contexto del último bundle que ha registrado servicios */
	private static BundleContext contexto;

	/** Contexto web de la plataforma, donde se publican los servlets */
	static ServletContextHandler web;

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

	/**
	 * Publica el servlet en el servidor web de la plataforma, en las rutas de su @WebServlet.
	 * Como manda la especificación de servlets, la respuesta que no fija su charset va en ISO-8859-1.
	 * @param context contexto del bundle
	 * @param servlet servlet anotado con @WebServlet
	 */
	public static void registerServlet(BundleContext context, HttpServlet servlet) {
		WebServlet anotacion = servlet.getClass().getAnnotation(WebServlet.class);
		ServletHolder holder = new ServletHolder(servlet) {
			@Override
			public void handle(Request base, ServletRequest request, ServletResponse response) throws ServletException, IOException {
				response.setCharacterEncoding("ISO-8859-1");
				super.handle(base, request, response);
			}
		};
		for (String ruta : anotacion.value().length > 0 ? anotacion.value() : anotacion.urlPatterns()) {
			web.addServlet(holder, ruta);
		}
	}
}
