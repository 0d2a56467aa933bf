/*
 * Registers four service implementations, each keyed by its interface class, and one servlet
 * through the Service helper when the OSGi framework starts the bundle; PRET_C181_Factory later
 * looks services up by those same interface classes.
 */
package es.selbezo.pret.c181;

import es.selbezo.adht.jdit.api.infra.Service;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesCICSSrv;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c181.api.srv.CalculoRetencionesXMLSrv;
import es.selbezo.pret.c181.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c181.imp.srv.CalculoRetencionesCICSSrvImpl;
import es.selbezo.pret.c181.imp.srv.CalculoRetencionesSrvImpl;
import es.selbezo.pret.c181.imp.srv.CalculoRetencionesXMLSrvImpl;
import es.selbezo.pret.c181.imp.srv.ValidarLeerFicheroSrvImpl;
import es.selbezo.pret.c181.web.DitFactoryServlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
  @Override
  public void start(final BundleContext context) throws Exception {
    // Each call pairs an interface class with a new implementation instance; the class given here
    // is the key PRET_C181_Factory passes to Service.get, so both sides must name the same
    // interface.
    Service.<CalculoRetencionesSrv>register(context, CalculoRetencionesSrv.class, new CalculoRetencionesSrvImpl());
    Service.<CalculoRetencionesXMLSrv>register(context, CalculoRetencionesXMLSrv.class, new CalculoRetencionesXMLSrvImpl());
    Service.<ValidarLeerFicheroSrv>register(context, ValidarLeerFicheroSrv.class, new ValidarLeerFicheroSrvImpl());
    Service.<CalculoRetencionesCICSSrv>register(context, CalculoRetencionesCICSSrv.class, new CalculoRetencionesCICSSrvImpl());
    // The servlet goes through a separate Service method that takes no interface key.
    Service.registerServlet(context, new DitFactoryServlet());
  }

  @Override
  public void stop(final BundleContext context) throws Exception {

  }
}
