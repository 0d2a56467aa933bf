/*
 * Registers the retenciones calculation service, the CICS service and the bundle's entry servlet
 * when the bundle starts.
 */
package es.selbezo.pret.c200;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.srv.CalculoRetencionesCICSSrvImpl;
import es.selbezo.pret.c200.imp.srv.CalculoRetencionesSrvImpl;
import es.selbezo.pret.c200.web.DitFactoryServlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activador del bundle c200: registra los servicios de cálculo y CICS del ejercicio 2020
 * y la entrada web del bundle.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(final BundleContext context) throws Exception {
		Service.<CalculoRetencionesSrv>register(context, CalculoRetencionesSrv.class, new CalculoRetencionesSrvImpl());
		Service.<CalculoRetencionesCICSSrv>register(context, CalculoRetencionesCICSSrv.class, new CalculoRetencionesCICSSrvImpl());
		Service.registerServlet(context, new DitFactoryServlet());
	}

	/**
	 * Does nothing, so the registrations made in start are not undone here.
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {

	}
}
