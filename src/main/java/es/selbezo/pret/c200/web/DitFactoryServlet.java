package es.selbezo.pret.c200.web;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entrada web del bundle: pasa cada petición /c200/... al servlet del paquete web
 * cuyo @WebServlet coincide con la ruta, o responde 404.
 */
@WebServlet("/c200/*")
public class DitFactoryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** Servlets del paquete web */
	private final HttpServlet[] servlets = { new MCServlet() };

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		for (HttpServlet servlet : servlets) {
			// Every inner servlet is initialised with this same config.
			servlet.init(config);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		for (HttpServlet servlet : servlets) {
			WebServlet anotacion = servlet.getClass().getAnnotation(WebServlet.class);
			// value() is preferred over urlPatterns(), and patterns must equal pathInfo exactly,
			// without wildcards: /c200/mc reaches MCServlet, while /c200/mc/x or /c200 alone gets
			// 404.
			for (String ruta : anotacion.value().length > 0 ? anotacion.value() : anotacion.urlPatterns()) {
				if (ruta.equals(request.getPathInfo())) {
					servlet.service(request, response);
					return;
				}
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
