/*
 * Registers one instance of each of the four services under its interface when the OSGi bundle
 * starts, then registers a servlet; stop does nothing. The factory's Service.get calls look these
 * registrations up by interface.
 */
package es.selbezo.pret.c170;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c170.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c170.imp.srv.CalculoRetencionesCICSSrvImpl;
import es.selbezo.pret.c170.imp.srv.CalculoRetencionesSrvImpl;
import es.selbezo.pret.c170.imp.srv.CalculoRetencionesXMLSrvImpl;
import es.selbezo.pret.c170.imp.srv.ValidarLeerFicheroSrvImpl;
import es.selbezo.pret.c170.web.DitFactoryServlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activador del Bundle
 * 
 */
public class Activator implements BundleActivator {

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Registro de servicios
		Service.register(context, CalculoRetencionesSrv.class, new CalculoRetencionesSrvImpl());
		// The factory calls getClass().newInstance() on the XML and file-validation instances
		// registered here. Their classes therefore need an accessible no-argument constructor, or
		// callers get this shared instance instead of a fresh one.
		Service.register(context, CalculoRetencionesXMLSrv.class, new CalculoRetencionesXMLSrvImpl());
		Service.register(context, ValidarLeerFicheroSrv.class, new ValidarLeerFicheroSrvImpl());
		Service.register(context, CalculoRetencionesCICSSrv.class, new CalculoRetencionesCICSSrvImpl());
		Service.registerServlet(context, new DitFactoryServlet());
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {

	}

}
