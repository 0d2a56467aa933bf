package es.selbezo.pret.c181.mc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Analiza los argumentos que le llegan en un metodo main.
 * <br>Deben ser de la forma  '/[carácter]:[valor del parámetro]'
 * 
 * <p>Por ejemplo:
 * <blockquote><pre>
 * AnalizarLineaComandos alc=new AnalizarLineaComandos();<br/>
 * //Declarar previamente los argumentos<br/>
 * alc.setParametro("E",<code>true</code>,<code>null</code>,<code>true</code>);<br/>
 * alc.setParametro("R",<code>true</code>,<code>null</code>,<code>true</code>);<br/>
 * alc.setParametro("S",<code>true</code>,<code>null</code>,<code>true</code>);<br/>
 * <br/>
 * try{<br/>
 *          // Se pasan los argumentos al analizador<br/>
 *          alc.parse(args); <br/>
 *           // Se pide una variable al analizador<br/>
 *          String fichero=alc.getParametro("E");<br/>
 *           // Se pide una variable al analizador<br/>
 *          String errores=alc.getParametro("R");<br/>
 *  		} catch (AnalizarLineaComandoException ex) {<br/>
 *  		// Tratar el error<br/>
 *  	}<br/>
 * }<br/>
 * </blockquote>
 */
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
	private static final String TEXTO_ERROR5 =" Error, Valor no permitido";

	/**
	 * Parameters keep declaration order, and the unique-value check relies on positions in this
	 * list.
	 */
	private Collection listaParametros;
	private StringBuilder sParametro;

	/**
	 * Constructor de <code>AnalizarLineaComandos</code>.
	 *
	 */
	public AnalizarLineaComandos(){
		listaParametros = new ArrayList();
	}

	/** 
	 * Declara uno de los parámetros posibles que debe aceptar el programa.
	 *  @param nombre carácter o cadena de caracteres que identifica el parámetro.
	 *  @param obligatorio determina si el parámetro debe ser especificado obligatoriamente.
	 *  @param valorDefecto indica el valor por defecto que se asignará al parámetro si se ha considerado obligatorio. Si no ha sido definido el parámetro como obligatorio debe ser null.
	 *  @param valorUnico indica si al parámetro se le puede suministrar un único valor (igual que se suministra un único nombre).
	 *  @param valores conjunto de caracteres que pueden identificar al valor del parametro.
	 */
    public void setParametro(String nombre, boolean obligatorio, String valorDefecto, boolean valorUnico, String valores[])   {
      // Names are stored in upper case; lookups ignore case anyway.
      Parametro miParam = new Parametro();
      // Pasar el nombre a mayúsculas.
      if (nombre == null)
    	  miParam.setNombre(null);
      else
    	  miParam.setNombre(nombre.toUpperCase()); 
      miParam.setObligatorio(obligatorio);
      miParam.setValorDefecto(valorDefecto);
      miParam.setValorUnico(valorUnico);
      miParam.setValores(valores);
      listaParametros.add(miParam);
    } 

    
	/** 
	 * Declara uno de los parámetros posibles que debe aceptar el programa.
	 *  @param nombre carácter o cadena de caracteres que identifica el parámetro.
	 *  @param obligatorio determina si el parámetro debe ser especificado obligatoriamente.
	 *  @param valorDefecto indica el valor por defecto que se asignará al parámetro si se ha considerado obligatorio. Si no ha sido definido el parámetro como obligatorio debe ser null.
	 *  @param valorUnico indica si al parámetro se le puede suministrar un único valor (igual que se suministra un único nombre).
	 */
    public void setParametro(String nombre, boolean obligatorio, String valorDefecto, boolean valorUnico)   {
      Parametro miParam = new Parametro();
      // Pasar el nombre a mayúsculas.
      if (nombre == null)
    	  miParam.setNombre(null);
      else
    	  miParam.setNombre(nombre.toUpperCase()); 
      miParam.setObligatorio(obligatorio);
      miParam.setValorDefecto(valorDefecto);
      miParam.setValorUnico(valorUnico);
      listaParametros.add(miParam);
    } 

    /**
     * Dado el nombre del parámetro solicita el valor que ha sido informado para él.
     * @param nombre carácter o cadena de caracteres que identifica el parámetro.
     * @return un <code>String</code> que contiene el valor del parámetro.
     * @throws AnalizarLineaComandoException si no encuentra el parámetro o este no tiene valor.
     *
     */
    public String getParametro(String nombre )
                                  throws AnalizarLineaComandoException {
        Parametro paramAux;

        Iterator it;
        it =  listaParametros.iterator();
        while (it.hasNext()) {
            paramAux =  (Parametro) it.next();
            // The first declared parameter with a matching name wins; names match ignoring case.
            if (paramAux.getNombre().equalsIgnoreCase(nombre)) {
            	if (paramAux.getValorParametro() != null && paramAux.getValorParametro() != "")
            		return paramAux.getValorParametro();
            	else
                	if (paramAux.getValorDefecto() != null && paramAux.getValorDefecto() != "")
                		return paramAux.getValorDefecto();
                    else
                        throw new  AnalizarLineaComandoException("ERROR");
            }
        }
        // An undeclared name raises the same "ERROR" as a parameter with no value.
        throw new  AnalizarLineaComandoException("ERROR");  
    } 

    /**
     * Dado un array de cadenas analiza y almacena los campos especificados en él.
     *
     * @param lineaComando es un array de cadenas de caracteres que representa la línea de comandos introducida
     *						cuando se llama al propio programa.
     *
     * @throws AnalizarLineaComandoException si algún campo no puede encontrar su parámetro correspondiente, o si
     *										se encuentra con un parámetro cuyo nombre no está definido.
     *
     */
    public void parse(String[] lineaComando) throws AnalizarLineaComandoException{
        int i;
        boolean correcto;
        
        // Each argument is checked for format and then for name, stopping at the first bad one.
        // Required, unique and allowed values are then checked in that order, so the code reports
        // the first failing rule.
        for (i=0; i <lineaComando.length; i++) {
            correcto = validaFormatoParametro((String)lineaComando[i]);
            if (!correcto) 
            	throw new  AnalizarLineaComandoException(generaMensaje(NUM_ERROR1, lineaComando[i].toString(), TEXTO_ERROR1).toString());
               
            correcto = validaNombreParametro((String)lineaComando[i]);
            if (!correcto) 
                throw  new AnalizarLineaComandoException(generaMensaje(NUM_ERROR2, (lineaComando[i].toString()).substring(0,3) ,TEXTO_ERROR2).toString());
        }
        correcto = validaValorObligatorio();
        if (!correcto)
            throw  new AnalizarLineaComandoException(generaMensaje(NUM_ERROR3, sParametro.toString(), TEXTO_ERROR3).toString());
        correcto = validaValorUnico();
        if (!correcto)
            throw  new AnalizarLineaComandoException(generaMensaje(NUM_ERROR4, sParametro.toString() , TEXTO_ERROR4).toString());
        Parametro mal=validaValoresPermitidos();
        if (mal!=null){
            throw  new AnalizarLineaComandoException(generaMensaje(NUM_ERROR5, "/"+mal.getNombre()+":", TEXTO_ERROR5).toString());
        }
    }

    /**
     * Dado un número, el parámetro y un texto, crea un mensaje de error.
     *
     * @param sNumero es un <code>String</code> que representa el número asociado al error.
     * @param lineaComando es el <code>String</code> que contiene el parámetro.
     * @param sTexto es el <code>String</code> para contiene el mensaje de error.
     *
     * @return un <code>StringBuilder</code> con el mensaje de error.
     *
     */
    private StringBuilder generaMensaje(String sNumero, String lineaComando, String sTexto) {
        StringBuilder mesError;
        mesError = new StringBuilder();
        mesError.append(sNumero);
        if (lineaComando != null) {
        	// An example message is "0001 /EE:x Error en el formato de parámetro"; each text
        	// already starts with a space.
        	mesError.append(" ");
        	mesError.append(lineaComando);
        }
        mesError.append(sTexto);
        return mesError;
   }

   // Validación: /X:
    /**
     * Dado un parámetro comprueba si su formato es válido.
     *
     * @param parametro es un <code>String</code> que representa el parámetro introducido cuando se llama al programa.
     *
     * @return <code>true</code> si el formato del parámetro es válido.
     */
    private boolean validaFormatoParametro(String parametro) {
        int pos;
        // An empty argument throws StringIndexOutOfBoundsException here. The accepted form is '/'
        // first, the first ':' at index 2, and at least one char after it. "/E:in.xml" passes;
        // "/EE:x" and "/E:" fail, so names are one character long.
        pos = parametro.charAt(0);
        if (pos != '/') 
            return false;

        pos = parametro.indexOf(':');
        if (pos ==-1) 
            return false;
        else 
            if (pos != 2) 
                return false;
        
            if (parametro.length() <=3)
                return false;
        
        return true;
    }

    /**
     * Dado un parámetro compara su nombre con alguno de los nombres alternativos
     * que se han definido previamente.
     *
     * @param parametro es un <code>String</code> que representa el parámetro introducido cuando se llama al programa.
     *
     * @return <code>true</code> si el nombre es igual a alguno de los nombres válidos y almacena su valor en un array
     *           El método devuelve <code>false</code> cuando <ul>
     *                <li> <em>nombre</em> no es igual a ninguno de los nombres alternativos que especifican el parámetro.
     *                </ul>
     *
     */
    private boolean validaNombreParametro(String parametro) {
        int pos;
        String sAux;
        String letra;

        pos= parametro.indexOf(':');
        sAux= parametro;
        // The name is the single char before ':'. A repeated argument overwrites the earlier
        // value.
        letra=sAux.substring(pos-1, pos);
   
        Parametro paramAux;
        Iterator it;
        it =  listaParametros.iterator();
        while (it.hasNext()) {
            paramAux =  (Parametro) it.next();
            if (paramAux.getNombre().equalsIgnoreCase(letra)) {
                pos= pos+1;
                paramAux.setValorParametro(sAux.substring(pos,parametro.length()));
                return true;
            }
       }
       return false;
    }

    /**
     * Comprueba si hay algún parámetro cuyo valor obligatorio no ha sido especificado.
     * @return <code>false</code> si algún parámetro obligatorio, no ha sido declarado.<br/>
     *              Si por el contrario todos los parámetros considerados obligatorios han sido declarados
     *              se devuelve <code>true</code>.<br/>
     *
     */
    private boolean validaValorObligatorio() {
    	
        Parametro paramAux;
        Iterator it;
        it =  listaParametros.iterator();

        while (it.hasNext()) {
            paramAux =  (Parametro) it.next();
            // Rebuilt on every pass, so after a false return it names the failing parameter (e.g.
            // "/E:") for the message.
            sParametro = new StringBuilder(4);
            sParametro.append('/'); //$NON-NLS-1$
            sParametro.append(paramAux.getNombre());
            sParametro.append(':');
            // A non-required parameter still needs either a value or a nonempty default. Declaring
            // it with a null default makes parse fail with 0003 when it is omitted.
            if (paramAux.isObligatorio()) {
                if (paramAux.getValorParametro() != null
                    && !"".equals(paramAux.getValorParametro())) {
                     continue;
                } else {
                    return false;
                }
            }else {
                // Un parámetro no obligatorio necesita al menos un valor por defecto.
                if ((paramAux.getValorParametro() != null
                    && !"".equals(paramAux.getValorParametro())) || (paramAux.getValorDefecto() != null
                                    && !"".equals(paramAux.getValorDefecto()))) {
                   continue;
                } else {
                  return false;
                }
            }
        }
        return true;
    }
    
    private Parametro validaValoresPermitidos(){
    	Parametro paramAux;
    	for(Iterator it =  listaParametros.iterator();it.hasNext();){
    		paramAux =  (Parametro) it.next();
    		// The first parameter whose value is not allowed is returned and reported as "/" plus
    		// its name plus ":" with code 0005.
    		if (!paramAux.validaValores()) return paramAux;
    	}
    	return null;
    }
    /**
     * Comprueba si hay algún parámetro que se considera de valor único igual a otro.
     * @return <code>false</code> si algún parámetro de valor único, coincide con un parámetro igualmente de valor único.<br/>
     *              Si por el contrario todos los parámetros considerados de valor único tienen valor diferente se devuelve <code>true</code>.<br/>
     *
     */
	 private boolean validaValorUnico() {
        Parametro paramAux;
        Iterator it;
        String cadAux;
        int i=0;
        it =  listaParametros.iterator();
        while (it.hasNext()) {
            paramAux =  (Parametro) it.next();
            sParametro = new StringBuilder(4);
            sParametro.append('/'); //$NON-NLS-1$
            sParametro.append(paramAux.getNombre());
            sParametro.append(':');
            if (paramAux.isValorUnico()) {
                if (paramAux.getValorParametro() != null
                    && !"".equals(paramAux.getValorParametro())) {
                   cadAux=paramAux.getValorParametro();
                }else {
                  if (paramAux.getValorDefecto() != null  && !"".equals(paramAux.getValorDefecto())) {
                  	cadAux=paramAux.getValorDefecto();
                  }else 
                      return false;
                }
                // i is the position of the current parameter, so the search skips it.
                if (buscaValorRepetido(i,cadAux)) 
                    return false;
            }
            i=i+1;
        }
        return true;
    }
    
    /*
     * Recorre toda la lista de parámetros, salvo el de la posición actual, comparando el valor de cada parámetro
     * con el valor especificado. Si encuentra un parámetro con igual valor, el parámetro actual no es de valor único.
     * Especifica como parámetro actual el que ocupa la posición <em>actual</em> de la lista; y parámetro no actual,
     * alguno de los que están en otra posición.
     */
    private boolean buscaValorRepetido(int actual, String cadena)
    {
    	 Parametro paramAux;
    	 Iterator it;
    	 it =  listaParametros.iterator();
    	 int j=0;
    	 while (it.hasNext()) {
    		 paramAux =  (Parametro) it.next();
    		 if (actual != j){
    			 // Every other parameter is compared, unique or not, by its given value or else by
    			 // its default. With E unique, "/E:a /S:a" fails with 0004 naming "/E:".
    			 if (paramAux.getValorParametro() != null && !"".equals(paramAux.getValorParametro())){
    				 if (paramAux.getValorParametro().equals(cadena))
    					 return true;
    			 }
    			 else
    			 {
    					 if (cadena.equals(paramAux.getValorDefecto()))
    						 return true;
    			 }
    		 }
    		 j=j+1;
    	 }
    	 return false;
    }
}
