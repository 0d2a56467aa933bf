/*
 * Sustituto (stand-in) del servidor de aplicaciones del fabricante. No es el código del fabricante:
 * arranca un framework OSGi Felix y un servidor Jetty en 127.0.0.1 (puerto de la propiedad del sistema
 * pret.puerto, 8080 por defecto), arranca los activadores de bundle nombrados en la línea de comandos
 * con el BundleContext del framework, y pasa un POST a /jdit/<interfaz> al servicio AdejjditInt
 * registrado con esa interfaz (como llega el mainframe a un servicio CICS), respondiendo sus bytes.
 */
package es.selbezo.adht.jdit.api.infra;

import es.selbezo.adht.invo.api.invoca.AdejjditInt;
import es.selbezo.adht.util.api.utilidades.DitDataInputStreamBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Plataforma: framework OSGi, servidor web y activadores de los bundles
 */
public class Plataforma {

	private Felix framework;
	private Server servidor;

	/**
	 * @param args nombres de clase de los activadores a arrancar
	 */
	public static void main(String[] args) throws Exception {
		Plataforma plataforma = new Plataforma();
		plataforma.arrancar(Integer.getInteger("pret.puerto", 8080), args);
		System.out.println("Plataforma en http://127.0.0.1:" + plataforma.getPuerto() + "/");
		plataforma.servidor.join();
	}

	/**
	 * Arranca el framework, los activadores y el servidor web.
	 * @param puerto puerto en 127.0.0.1 (0: uno libre)
	 * @param activadores nombres de clase de los activadores
	 * @return el BundleContext del framework
	 */
	public BundleContext arrancar(int puerto, String... activadores) throws Exception {
		Map<String, String> configuracion = new HashMap<String, String>();
		configuracion.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		configuracion.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new Felix(configuracion);
		framework.start();
		BundleContext contexto = framework.getBundleContext();

		servidor = new Server(new InetSocketAddress("127.0.0.1", puerto));
		Service.web = new ServletContextHandler();
		Service.web.addServlet(new ServletHolder(new JditServlet(contexto)), "/jdit/*");
		servidor.setHandler(Service.web);
		for (String activador : activadores) {
			((BundleActivator) Class.forName(activador).getDeclaredConstructor().newInstance()).start(contexto);
		}
		servidor.start();
		return contexto;
	}

	/**
	 * @return el puerto en que escucha el servidor web
	 */
	public int getPuerto() {
		return ((ServerConnector) servidor.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Para el servidor web y el framework.
	 */
	public void parar() throws Exception {
		servidor.stop();
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Invocación de un servicio CICS: el cuerpo del POST es la COMAREA.
	 */
	private static class JditServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;
		private final transient BundleContext contexto;

		JditServlet(BundleContext contexto) {
			this.contexto = contexto;
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			ServiceReference<?> referencia = contexto.getServiceReference(request.getPathInfo().substring(1));
			Object servicio = referencia == null ? null : contexto.getService(referencia);
			if (!(servicio instanceof AdejjditInt)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				byte[] respuesta = ((AdejjditInt) servicio)
						.procesaJDIT(new DitDataInputStreamBean(request.getInputStream().readAllBytes())).toByteArray();
				response.setContentType("application/octet-stream");
				response.getOutputStream().write(respuesta);
			} catch (Throwable e) {
				throw new IOException(e);
			}
		}
	}
}
