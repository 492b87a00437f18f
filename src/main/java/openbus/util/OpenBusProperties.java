package openbus.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * 
 * Classe utilizada para consultar valores do arquivo de configurações do componente
 * de espédinição.
 * 
 */
public class OpenBusProperties extends Properties {

    /**
     * Nome do arquivo de propriedades. 
     */
    public static String DEFAULT_PROPERTIES_FILE = "openbus.properties";
    /**
     * Nome da propriedades que habilita o uso do OpenBus.
     */
    public static String ENABLED_PROPERTY = "openbus.enabled";
    /**
     * Nome da propriedades que indica o nome do host do ACS.
     */
    public static String HOST_PROPERTY = "openbus.acs.host";
    /**
     * Nome da propriedades que indica a porta de conexão com o ACS.
     */
    public static String PORT_PROPERTY = "openbus.acs.port";
    /**
     * Nome da propriedades que indica o nome do usuário delegado.
     */
    public static String DELEGATE_PROPERTY = "openbus.acs.delegate";
    /**
     * Nome da propriedades que indica o nome do usuário da entidade.
     */
    public static String ENTITY_PROPERTY = "openbus.acs.entity.name";
    /**
     * Nome da propriedades que indica o nome do arquivo que contém a chave privada da entidade.
     */
    public static String PRIVATE_KEY_PROPERTY = "openbus.acs.private.key";
    /**
     * Nome da propriedades que indica o nome do arquivo que contém o certificado da entidade.
     */
    public static String CERTIFICATE_PROPERTY = "openbus.acs.certificate";
    /**
     * Nome da propriedades que indica o nível de log do componente.
     */
    public static String LOG_LEVEL_PROPERTY = "openbus.log.level";
    /**
     * Nome genérico da propriedades que indica se um determinado componente deve ser adicionado ao ACS.
     */
    public static String COMPONENT_ENABLED = ".component.enabled";
    /**
     * Nome genérico da propriedades que indica o nome do componente.
     */
    public static String COMPONENT_NAME_PROPERTY = ".component.name";
    /**
     * Nome genérico da propriedades que indica a versão do componente.
     */
    public static String COMPONENT_VERSION_PROPERTY = ".component.version";
    /**
     * Host default do ACS.
     */
    public static String DEFAULT_HOST = "localhost";
    /**
     * Porta default para conexão com o ACS.
     */
    public static int DEFAULT_PORT = 3000;
    /**
     * Nível default de exibição de mensagens de log.
     */
    public static final Level DEFAULT_LOG_LEVEL = Level.FINEST;


    /**
     * Construtor padrão da classe.
     * 
     * @throws OpenBusProxyException caso aconteça algum erro com o arquivo default de propriedades do OpenBus.
     */
    public OpenBusProperties() throws OpenBusProxyException {
	try (FileInputStream in = new FileInputStream(DEFAULT_PROPERTIES_FILE)) {
	    // A missing default file is not an error: the object starts empty and values then come
	    // from the setters or from the defaults in the getters.
	    this.load(in);
	} catch (FileNotFoundException e) {
	    // se o arquivo default não existir as propriedades são definidas programaticamente
	} catch (IOException e) {
	    // Any other read failure is wrapped, so callers only deal with OpenBusProxyException.
	    throw new OpenBusProxyException("Erro na leitura do arquivo de propriedades " + DEFAULT_PROPERTIES_FILE, e);
	}
    }
    
    /**
     * Construtor que permite definir o nome da arquivo de propriedades.
     * 
     * @param propertiesFile nome do arquivo de propriedades
     * @throws OpenBusProxyException caso aconteça algum erro na leitura do arquivo de propriedades
     */
    public OpenBusProperties(String propertiesFile) throws OpenBusProxyException {
	try (FileInputStream in = new FileInputStream(propertiesFile)) {
	    // Unlike the no-argument constructor, an explicitly named file must exist; a missing file
	    // is reported as an error.
	    this.load(in);
	} catch (FileNotFoundException e) {
	    throw new OpenBusProxyException("Erro na leitura do arquivo de propriedades " + propertiesFile, e);
	} catch (IOException e) {
	    throw new OpenBusProxyException("Erro na leitura do arquivo de propriedades " + propertiesFile, e);
	}
    }
    
    /**
     * Construtor permite carregar um objeto Propertites para dentro da instance de OpenBusProperties.
     * 
     * @param properties propriedades que serão carregadas
     */
    public OpenBusProperties(Properties properties) {
	// Only entries held directly in the given table are copied; a defaults table attached to it is
	// not, so those keys will not be found here.
	this.putAll(properties);
    }
    
    /** 
     * Construtor que permite  definir diretamente o stream que contém as propriedades.
     * 
     * @param propertiesFile stream com as propriedades do componente
     * @throws OpenBusProxyException 
     */
    public OpenBusProperties(InputStream propertiesFile) throws OpenBusProxyException {
	try {
	    // The stream stays open after loading, so closing it remains the caller's job.
	    this.load(propertiesFile);
	} catch (IOException e) {
	    throw new OpenBusProxyException("Erro na leitura do arquivo de propriedades " + propertiesFile, e);
	}
    }

    /**
     * Método utilizado para saber se o integração do componente com o ACS foi habilitada ou não.
     * 
     * @return ligado ou desligado
     */
    public boolean isOpenBusEnabled() {
	String enabled = getProperty(OpenBusProperties.ENABLED_PROPERTY);
	if (enabled != null && !enabled.trim().equals("")) {
	    // Only "true", in any case, gives true; any other text, including one with trailing
	    // spaces, gives false.
	    return Boolean.parseBoolean(enabled);
	}
	return false;
    }
    
    /**
     * Método utilizado para setar o valor da propriedade openbus.enabled
     * 
     * @param enabled (true = habilita integração com ACS, false = desabilita a integração com o ACS)
     */
    public void setOpenBusEnabled(boolean enabled) {
	// The flag is stored as a String because getProperty ignores non-String values.
	this.put(ENABLED_PROPERTY, Boolean.toString(enabled));
    }

    /**
     * Consulta pelo host do ACS especificado no arquivo de propriedades.
     * 
     * @return nome do host do ACS
     */
    public String getHost() {
	String host = getProperty(OpenBusProperties.HOST_PROPERTY);
	if (host != null && !host.trim().equals("")) {
	    // A blank host falls back to DEFAULT_HOST, the same as an absent one.
	    return host;
	}
	return DEFAULT_HOST;
    }
    
    /**
     * Método utilizado para definir o valor da propriedade the openbus.acs.host
     * @param name nome do host do ACS 
     */
    public void setHost(String name) {
	this.put(HOST_PROPERTY, name);
    }

    /**
     * Consulta pela porta para conexão com o ACS especificado no arquivo de propriedades.
     * 
     * @return porta para a conexão com o ACS
     */
    public int getPort() {
	String port = getProperty(OpenBusProperties.PORT_PROPERTY);
	if (port != null && !port.trim().equals("")) {
	    // The value is not trimmed here, so it must be digits only; anything else makes parseInt
	    // throw NumberFormatException to the caller.
	    return Integer.parseInt(port);
	}
	return DEFAULT_PORT;
    }
    
    /**
     * Método utilizado para definir o valor da propriedade openbus.acs.port
     * @param port porta utilizada para conexão com o ACS
     */
    public void setPort(int port) {
	// Stored as text so that getPort can read it back through getProperty.
	this.put(PORT_PROPERTY, Integer.toString(port));
    }
    
    /**
     * Retorna o nome do usuário a ser delegado durante a utilização de um componente. 
     * 
     * @return o nome usuário a ser delegado
     */
    public String getDelegate() {
        return this.getProperty(OpenBusProperties.DELEGATE_PROPERTY);
    }

    /**
     * Método utilizado para definir o nome do usuário a ser delegado durante a utilização de um componente.
     * 
     * @param login nome do usuário a ser delegado
     */
    public void setDelegate(String login) {
	// Properties is a Hashtable, so passing null here, or to the other setters, throws
	// NullPointerException.
	this.put(DELEGATE_PROPERTY, login);
    }
    
    /**
     * Consulta pelo nome da entidade cadastrado no arquivo de propriedades.
     * 
     * @return nome da entidade
     */
    public String getEntityName() {
	return getProperty(OpenBusProperties.ENTITY_PROPERTY);
    }
    
    /**
     * Método utilizado para setar o nome da entidade utilizada para conectar ao ACS.
     * 
     * @param entityName nome da entidade utilizada para conectar ao ACS
     */
    public void setEntityName(String entityName) {
	this.put(ENTITY_PROPERTY, entityName);
    }

    /**
     * Consulta pelo nome do arquivo que contém a chave privada da entidade.
     * 
     * @return nome do arquivo com a chave privada da entidade
     */
    public String getPrivateKey() {
	return this.getProperty(OpenBusProperties.PRIVATE_KEY_PROPERTY);
    }
    
    /**
     * Método utilizado para definir o nome do arquivo que armazena a chave privada para se  conectar ao ACS.
     * 
     * @param privateKey nome do arquivo com a chave privada
     */
    public void setPrivateKey(String privateKey) {
	this.put(PRIVATE_KEY_PROPERTY, privateKey);
    }

    /**
     * Consulta pelo nome do arquivo que contém o certificado da entidade.
     * 
     * @return nome do arquivo que contém o certificado
     */
    public String getCertificate() {
	return this.getProperty(OpenBusProperties.CERTIFICATE_PROPERTY);
    }
    
    /**
     * Método utilizado para definir o nome do arquivo que armazena o certificado para se conectar ao ACS.
     * 
     * @param certificate nome do arquivo que contém o certificado
     */
    public void setCertificate(String certificate) {
	this.put(CERTIFICATE_PROPERTY, certificate);
    }

    /**
     * Método utilizado para saber se a entidade está delegando as chamados ou não.
     * 
     * @return se a entidade está delegando as chamados
     */
    public boolean hasDelegation() {
	String value = this.getDelegate();
	// A delegate made only of spaces counts as no delegation.
	if (value != null && !value.trim().equals("")) {
	    return true;
	}
	return false;
    }
    
    /**
     * Método utilizado para saber qual o usuário que estar executando a operação.
     * 
     * @return o usuário logado
     */
    public String getUser() {
        // The delegate takes precedence over the entity; without one, the entity name is returned,
        // which may be null.
        if (this.hasDelegation()) {
            return this.getDelegate();
        }
        else {
            return this.getEntityName();
        }
    }

    /**
     * Método utilizado para saber o nome do componente que segue o padrão especificado para o componentName.
     *  
     * @param componentName nome do componente 
     * @return retorna o nome do componente
     * @throws OpenBusProxyException se o nome não estiver definido
     */
    public String getComponentName(String componentName) throws OpenBusProxyException {
	// The key is the component prefix plus a fixed suffix, e.g. "foo" becomes
	// "foo.component.name".
	String propertyName = componentName + COMPONENT_NAME_PROPERTY;
	String name = getProperty(propertyName);
	// Name and version are required; a blank value is treated the same as a missing one.
	if (name == null || name.trim().equals("")) {
	    throw new OpenBusProxyException("A propriedade " + propertyName + " não está definida.");
	}
	return name;
    }
    
    
    /**
     * Método utilizado para saber a versão do componente que segue o padrão especificado para o componentName.
     *  
     * @param componentName nome do componente 
     * @return retorna a versão do componente
     * @throws OpenBusProxyException se a versão não estiver definida
     */
    public String getComponentVersion(String componentName) throws OpenBusProxyException {
	String propertyName = componentName + COMPONENT_VERSION_PROPERTY;
	String version = getProperty(propertyName);
	if (version == null || version.trim().equals("")) {
	    throw new OpenBusProxyException("A propriedade " + propertyName + " não está definida.");
	}
	return version;
    }
    
    /**
     * Método utilizado para saber se um serviço deve ser adicionado ao ACS ou não.
     * 
     * @param componentName nome do componente que está sendo verificado
     * @return se o componente deve ser adicionado ao ACS ou não
     */
    public boolean mayExportComponent(String componentName) {
	String propertyName = componentName + COMPONENT_ENABLED;
	String enabled = getProperty(propertyName);
	if (enabled == null || enabled.trim().equals("")) {
	    // Unlike openbus.enabled, an absent or blank value here means the component is exported.
	    return true;
	}
	return Boolean.parseBoolean(enabled);
    }
    
    /**
     * @return nível de log
     */
    public Level getLogLevel() {
	String logLevel = this.getProperty(OpenBusProperties.LOG_LEVEL_PROPERTY);
	if (logLevel == null || logLevel.trim().equals("")) {
	    return OpenBusProperties.DEFAULT_LOG_LEVEL;
	}
	// An unknown level name makes Level.parse throw IllegalArgumentException.
	return Level.parse(logLevel);
    }

    /**
     * Método utilizado para definir o nível de log do componente.
     * 
     * @param level nível de log
     */
    public void setLogLevel(Level level) {
	// The stored name is read back by getLogLevel through Level.parse.
	this.put(LOG_LEVEL_PROPERTY, level.getLocalizedName());
    }
}
