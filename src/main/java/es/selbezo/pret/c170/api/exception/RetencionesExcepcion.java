/*
 * General exception for this module; its three constructors only pass a message, a cause, or both
 * straight to the DitExcepcion superclass.
 */
package es.selbezo.pret.c170.api.exception;

import es.selbezo.adht.jdit.api.infra.DitExcepcion;

/**
 * Excepción general
 */
public class RetencionesExcepcion extends DitExcepcion {
   
   public RetencionesExcepcion(final String e) {
      super(e);
   }
   
   public RetencionesExcepcion(final Throwable e) {
      super(e);
   }
   
   public RetencionesExcepcion(final String message, final Throwable cause) {
      super(message, cause);
   }
   
}
