package es.selbezo.pret.c200.mc.comun;

/**
 * La <code>AnalizarLineaComandoException</code> es una clase
 *   para manejo de errores de la utilidad AnalizarLineaComandos.
 *
 */
 public class AnalizarLineaComandoException extends Exception 
{
    private static final long serialVersionUID = -5512970124924225635L;

    /**
     * Raised for malformed, unknown, missing, duplicated or disallowed command-line parameters.
     */
    public AnalizarLineaComandoException(String _message ) {
        super( _message );
    }
}
