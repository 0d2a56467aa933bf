/*
 * Checks command-line arguments of the form /X:value against registered parameter definitions,
 * then answers lookups by name. Callers register definitions with setParametro and then call
 * parse. Parse stores each argument's value into the matching Parametro, then checks the whole
 * list for mandatory, unique and allowed values. Afterwards getParametro returns a parsed value or
 * the default, and every failure raises AnalizarLineaComandoException with a numbered message.
 */
package es.selbezo.pret.c170.mc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class AnalizarLineaComandos {

	private static final String NUM_ERROR1 = "0001";
	private static final String TEXTO_ERROR1 = " Error en el formato de parámetro";
	private static final String NUM_ERROR2 = "0002";
	private static final String TEXTO_ERROR2 = " Error, este nombre de parámetro no existe";
	private static final String NUM_ERROR3 = "0003";
	private static final String TEXTO_ERROR3 = " Error, Tiene un parámetro con valor obligatorio";
	private static final String NUM_ERROR4 = "0004";
	private static final String NUM_ERROR5 = "0005";
	private static final String TEXTO_ERROR4 = " Error, Tiene un parámetro con valor único";
	private static final String TEXTO_ERROR5 = " Error, Valor no permitido";

	/**
	 * Definitions kept in registration order; validaValorUnico and buscaValorRepetido pair
	 * parameters by their position in this order.
	 */
	private Collection listaParametros = new ArrayList();

	/**
	 * Holds the "/N:" label of the last parameter scanned by validaValorObligatorio or
	 * validaValorUnico, so after a false result it names the failing one in the message.
	 */
	private StringBuffer sParametro;

	/**
	 * Names are stored upper-cased so they equal the upper-cased letter compared in
	 * validaNombreParametro, even when registered in lower case.
	 */
	public void setParametro(String _nombres, boolean _obligatorio, String _valorDefecto, boolean _valorUnico, String[] _valores) {
		Parametro miParam = new Parametro();
	    if (_nombres == null)
	      miParam.setNombre(_nombres);
	    else
	      miParam.setNombre(_nombres.toUpperCase());
	    miParam.setObligatorio(_obligatorio);
	    miParam.setValorDefecto(_valorDefecto);
	    miParam.setValorUnico(_valorUnico);
	    miParam.setValores(_valores);
	    listaParametros.add(miParam);
	}
	
	public void setParametro(String _nombres, boolean _obligatorio, String _valorDefecto, boolean _valorUnico) {
	  Parametro miParam = new Parametro();
    if (_nombres == null)
      miParam.setNombre(_nombres);
    else
      miParam.setNombre(_nombres.toUpperCase());
	  miParam.setObligatorio(_obligatorio);
	  miParam.setValorDefecto(_valorDefecto);
	  miParam.setValorUnico(_valorUnico);
    listaParametros.add(miParam);
	}

	/**
	 * Matches names ignoring case and takes the first registered match; it returns the parsed
	 * value, else the default, and throws ERROR when neither exists or the name is unknown.
	 */
	public String getParametro(String _nombre) throws AnalizarLineaComandoException{

	  Iterator it = listaParametros.iterator();
		Parametro paramAux;

		while(it.hasNext()){
			paramAux = (Parametro)it.next();
			if(paramAux.getNombre().equalsIgnoreCase(_nombre)){
				if (paramAux.getValorParametro() != null && paramAux.getValorParametro() != ""){
					return paramAux.getValorParametro();
				} else {

					if (paramAux.getValorDefecto() != null && paramAux.getValorDefecto() != ""){
						return paramAux.getValorDefecto();
					} else {
						throw new AnalizarLineaComandoException("ERROR");
					}
				}
			}
		}
		throw new AnalizarLineaComandoException("ERROR");
  }

	public void parse(String[] _lineaComando) throws AnalizarLineaComandoException{

		//Paso1.- Comprobar que cada parámetro cumple: empieza por '/' tercer car. ':' ...
	  for(int i=0 ; i<_lineaComando.length; i++){
	    // Both per-argument checks run before any global check, and validaNombreParametro stores
	    // each value, so steps 3 to 5 see every argument applied.
	    if(!validaFormatoParametro(_lineaComando[i])){
	      throw new AnalizarLineaComandoException(generaMensaje(NUM_ERROR1,_lineaComando[i],TEXTO_ERROR1).toString());
	    }
			//Paso2.- Comprobar que el nombre de cada parámetro comienza por uno que se ha establecido
			if(!validaNombreParametro(_lineaComando[i])){
	      // Example: "/Z:x" gives "0002 /Z: Error, este nombre de parámetro no existe".
	      throw new AnalizarLineaComandoException(generaMensaje(NUM_ERROR2,_lineaComando[i].substring(0,3),TEXTO_ERROR2).toString());
	    }
		}
		//Paso3.- Comprobar que existen todos los parámetros obligatorios
    if(!validaValorObligatorio()){
      throw new AnalizarLineaComandoException(generaMensaje(NUM_ERROR3,sParametro.toString(),TEXTO_ERROR3).toString());
		}
    //Paso4.- Comprobar que no existe el mismo valor para dos parametros distintos con parametro validaValorUnico = true
    if(!validaValorUnico()){
      throw new AnalizarLineaComandoException(generaMensaje(NUM_ERROR4,sParametro.toString(),TEXTO_ERROR4).toString());
    }
//    Paso5.- Comprueba que todos los valores de los parametros sean
//    validos.
    Parametro mal = validaValoresPermitidos();
    if (mal != null)
    {
    	throw new AnalizarLineaComandoException(generaMensaje(NUM_ERROR5,"/"
    			+ mal.getNombre() + ":",TEXTO_ERROR5).toString());
    }
  }

  /**
   * The description texts already begin with a space, so only the number and the offending text
   * need a separator; a null text leaves number and description only.
   */
  private StringBuffer generaMensaje(String sNumero, String _lineaComando, String sTexto){
		StringBuffer mesError = new StringBuffer();

		mesError.append(sNumero);	//NUMERO_ERROR
		if (_lineaComando != null){
			mesError.append(" ");
			mesError.append(_lineaComando);
		}
		mesError.append(sTexto);	//TEXTO

		return mesError;
	}

  /**
   * Accepts "/E:in.xml"; rejects "/E:" (length 3) and "/EX:a" (first colon at index 3).
   */
  private boolean validaFormatoParametro(String _parametro){
    int pos;
    if(_parametro.charAt(0) != '/'){
      return false;
    }

    pos = _parametro.indexOf(":");
    if(pos == -1){
      return false;
    }
    if (pos != 2){
      return false;
    }
    if (_parametro.length() <= 3 ){
    	return false;
    }
    return true;
  }

  private boolean validaNombreParametro(String _parametro) {

    int pos = _parametro.indexOf(":");
    String sAux = _parametro;
    pos = pos -1;
    // The colon is fixed at index 2, so this takes the one character at index 1 and only
    // one-letter names can match.
    String letra = sAux.substring(pos,pos+1);
    Iterator it = listaParametros.iterator();
    Parametro paramAux;

    while (it.hasNext()) {
      paramAux = (Parametro) it.next();
      if (paramAux.getNombre().equals(letra.toUpperCase())) {
        pos = pos +2;
        // The value starts at index 3, after the colon; a repeated letter overwrites the earlier
        // value.
        paramAux.setValorParametro(sAux.substring(pos,_parametro.length()));
        return true;
      }
    }
    return false;
  }

  /**
   * A mandatory parameter needs a parsed value, and an optional one needs a parsed value or a
   * default; the first failure stops the scan.
   */
  private boolean validaValorObligatorio(){
  	Iterator it = listaParametros.iterator();
  	Parametro paramAux;
  	//se activa el parametro y se busca si tiene valor o no.
		while (it.hasNext()) {
      paramAux = (Parametro)it.next();
      sParametro = new StringBuffer(4);
      sParametro.append('/');
      sParametro.append(paramAux.getNombre());
      sParametro.append(':');

    		if (paramAux.isObligatorio()) {
    			if (paramAux.getValorParametro() == null || paramAux.getValorParametro().equals("")) {
    				return false;
    			}
	      } else {
	      	if ((paramAux.getValorParametro() == null || paramAux.getValorParametro().equals(""))
	      			&& (paramAux.getValorDefecto() == null || paramAux.getValorDefecto().equals(""))){
	    				return false;
	    			}
	  		}
    	}
  	return true;
  }

  /**
   * Returns the first parameter, in registration order, whose value is outside its allowed list,
   * or null when all pass.
   */
  private Parametro validaValoresPermitidos ()
  {
  	Iterator it = listaParametros.iterator();
  	while (it.hasNext()) {
  		Parametro paramAux = (Parametro) it.next();
  		if (paramAux.validaValores() == false)
  			return paramAux;
  	}
  	return null;
  }
  
  
  /**
   * A unique parameter's effective value is its parsed value, else its default, and having neither
   * fails. Example: with /E:a /R:a, E finds "a" at index 1, so parse reports 0004 for "/E:".
   */
  private boolean validaValorUnico(){
  	Iterator it = listaParametros.iterator();
  	Parametro paramAux;
  	int i=0;
  	//se activa el parametro y se busca si tiene valor o no.
		while (it.hasNext()) {
      paramAux = (Parametro)it.next();
      sParametro = new StringBuffer(4);
      sParametro.append('/');
      sParametro.append(paramAux.getNombre());
      sParametro.append(':');

    		if (paramAux.isValorUnico()) {
    			String cadAux = new String();
    			if (paramAux.getValorParametro() != null && !paramAux.getValorParametro().equals("")) {
    			  cadAux = paramAux.getValorParametro();
    			} else {
    			  if (paramAux.getValorDefecto() != null && !paramAux.getValorDefecto().equals("")){
              cadAux = paramAux.getValorDefecto();
            } else {
              return false;
            }
    			}
    			if (buscaValorRepetido(i, cadAux)) {
    			  return false;
    			}
    		}
    		// i counts every parameter, unique or not, so it lines up with j in buscaValorRepetido
    		// and skips self-comparison.
    		i++;
  	}
  	return true;
  }
  
  /**
   * Checks every other parameter regardless of its own unique flag, using its parsed value or,
   * lacking one, its default.
   */
  private boolean buscaValorRepetido(int actual, String cadena) {
    Iterator it = listaParametros.iterator();
    int j=0;
    Parametro paramAux;
    while (it.hasNext()) {
      paramAux = (Parametro) it.next();
      if (actual != j) {
        if (paramAux.getValorParametro() == null || paramAux.getValorParametro().equals("")) {
          if (paramAux.getValorDefecto().equals(cadena)){
            return true;
          }
        } else {
          if (paramAux.getValorParametro().equals(cadena)) {
            return true;
          }
        }
      }
      j++;
    }
    return false;
  }
}
