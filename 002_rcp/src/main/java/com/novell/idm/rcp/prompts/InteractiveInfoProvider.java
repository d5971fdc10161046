/*
 * Parses headless command-line options into fields and returns them through the InfoProvider
 * getters. getOpt walks argv once, finds each flag's letter in optString, takes a value either
 * attached to the flag or from the next token, and stores it in the field the switch selects. Bad
 * input raises IOException, and a help request prints usage and ends the JVM. prepare must succeed
 * before getAdminPass, getInstallRoot, getPort, getURL and getLogDir will answer, because they
 * throw IllegalStateException while m_ready is false. The other getters return whatever getOpt
 * stored. MaskingThread erases console characters as they are echoed.
 */
package com.novell.idm.rcp.prompts;

import com.novell.core.util.JavaUtil;

import java.io.File;
import java.io.IOException;

/**
 * Provides driver preference and configuration information and reads input from
 * the command line.
 */
public final class InteractiveInfoProvider implements InfoProvider
{
    /* flag to indicate that settings have been retrieved */
    private boolean m_ready = false;

    /* field for providing the install root */
    private File m_root = null;
    /* field for providing context */
    private String m_context = null;
    /* field for providing context (Driver Set) of driver */
    private String m_driverContext = null;
    /* field for providing port for non secure */
    private int m_port = 0;
    /* field for providing password for the process */
    private String m_password = null;
    /* field for providing whether to display install progress and errors */
    private boolean m_silent = false;
    /* field for providing directory where you can find logs */
    private File m_logDir = null;
    /* field for providing path of file which has driver information */
    private String m_configFile = null;
    /* field for providing path of configuration file */
    private String m_optionsFile = null;
    /* field for providing whether to gather prompts or not */
    private boolean m_isGeneratePrompts=false;
    /* field for providing server */
    private String m_server;
    /* field for providing admin */
    private String m_admin;
    /* field for providing LDIF file */
    private String m_ldif;
    /* field for providing whether to use a secure connection */
    private boolean m_useSecure = false;
    
    /**
     * Set by -t.
     */
    private boolean m_trace = false;
    
    // for providing options for command line install of driver
    private String m_packageDir =null;
    
    /**
     * Value of -b.
     */
    private String m_driverOptions=null;
    
    /**
     * Set by -x and returned by getExitCode.
     */
    private boolean m_exit = false;
    
    /**
     * Value of the whole-word -command option; prepare requires it.
     */
    private String m_command;
    
    /**
     * Set by "-L P".
     */
    private boolean m_packageList=false;
    
    /**
     * Set by -d.
     */
    private boolean m_shouldOverwrite;
    
    /**
     * Set by "-L L".
     */
    private boolean m_driverList = false;
    
    /**
     * Starts true in the constructor; -e clears it.
     */
    private boolean m_deploySEs;
    
    /**
     * Set by -j.
     */
    private boolean m_syncServers;
    
    /**
     * Project name given with -u; it stays null unless that option is present.
     */
    private String m_upgrade;
    
    /**
     * Set by -m.
     */
    private boolean m_mandatoryOnly;
    
    /**
     * Set only by "-O L".
     */
    private boolean m_shouldOverwriteDuringDeploy;
    
    /**
     * Runs until stopMasking is called.
     * Performs the work of masking the password.
     */
    private static class MaskingThread implements Runnable
    {
        /**
         * Volatile, so the loop sees a stopMasking call made from another thread without locking.
         */
        private volatile boolean m_stop;
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // The caller's priority is saved so the finally block can restore it on every exit
            // path.
            int priority = Thread.currentThread().getPriority();
            // Raised to the maximum so each erase runs as soon as possible after a character is
            // echoed.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            
            try
            {
                m_stop = false;
                while (!m_stop)
                {
                    // Each pass moves the cursor back, prints a space over the last echoed
                    // character and moves back again, so a typed character is visible for only
                    // about one pass.
                    System.out.print("\010 \010"); // backspace, space, backspace
                    
                    try
                    {
                        // The 1 ms sleep keeps the loop from spinning at full speed, while the gap
                        // stays too short for a character to stay visible.
                        Thread.sleep(1);
                    }
                    catch (InterruptedException iex)
                    {
                        // thread has been interrupted.
                        Thread.currentThread().interrupt();
                        // The interrupt flag is set again so the owner can see it, and the loop
                        // ends without waiting for stopMasking.
                        break;
                    }
                }
            }
            finally
            {
                // Restores the saved priority whether the loop stopped by flag or by interrupt.
                Thread.currentThread().setPriority(priority);
            }
        }

        /**
         * The loop checks this flag only after each sleep, so masking stops within about one pass.
         */
        public void stopMasking()
        {
            this.m_stop = true;
        }
    }
    
    /**
     * Only m_deploySEs starts true; every other flag set here starts false, and the upgrade name
     * starts null.
     */
    public InteractiveInfoProvider()
    {
    	m_shouldOverwrite = false;
    	m_deploySEs = true;
    	m_syncServers = false;
    	m_upgrade = null;
    	m_mandatoryOnly = false;
    	m_shouldOverwriteDuringDeploy = false;
    }
    
    public void displayHelp()
    {
        System.out.println("Usage:\n./Designer -application com.novell.idm.rcp.DesignerHeadless [-f <Target Driver Config Path>] [-p <packages directory>] [-g] \n");
        System.out.println(" -h                       - Display help");
        System.out.println(" -f <Driver Config Path>  - Driver Config Path");
        System.out.println(" -a <admin>   - Administrator to the Identity Vault");
        System.out.println(" -w <admin-password>   - Administrator password");
        System.out.println(" -s <host>   - Host");
        System.out.println(" -c <driver context>   - Driver Set DN under which driver needs to get created");
        System.out.println(" -g                       - Generate Prompts which helps you provide options.");
        System.out.println(" -m                       - Install only mandatory packages.");
        System.out.println(" -OL          - Turns off logging to Driver Set, Subscriber and Publisher logs.");
        System.out.println(" -p <packages directory>:<packages directory 1>  ");
        System.out.println(" -L <P:L>  ");
        // Exits with status 1 even for -h, so no call that reaches displayHelp ever returns to
        // getOpt.
        System.exit(1);
    }
    
    /**
     * A letter followed by ':' takes a value, and any other letter is a plain flag. Matching is
     * case-sensitive, so -S (secure) and -s (host) are different options.
     */
    private static String optString = "?hgmtexjSdu:L:O:i:p:w:n:l:f:o:a:s:c:b:";
    
    public void getOpt(String[] argv) throws IOException
    {	
    	// The loop runs over argv once; optind moves ahead one extra step whenever a value is
    	// taken from the next token.
    	for (int optind = 0; optind < argv.length; ++optind)
        {
        	String optArg = null;
    		String arg = argv[optind];

    		// The whole word "-command" is checked first and case-insensitively; otherwise its
    		// second character 'c' would match the driver-context option and store "ommand".
    		if (arg.equalsIgnoreCase("-command"))
        	{

        		// The value is required and must not start with '-', so "-command -x" is rejected.
        		if (optind + 1 == argv.length || argv[optind + 1].charAt(0) == '-')
    				throw new IOException("ERROR: Enter a value for the command ");

        		optArg = new String(argv[++optind]);
    			m_command = optArg;
        	}
    		else
    		{
        		boolean validParam = false;
        		// A token must be a '-' followed by at least one character; a bare word or a lone
        		// "-" goes to the error at the else branch.
        		if (arg.length() > 1 && arg.charAt(0) == '-')
        		{
        			// Only arg.charAt(1) is compared, so "-gx" is read as -g and the rest of the
        			// token is ignored.
        			for (int i = 0; i < optString.length(); ++i)
        			{
        				if (arg.charAt(1) == optString.charAt(i))
        				{
        					if (optString.charAt(i + 1) == ':')
        					{
        						// The value is attached to the flag: for "-sidv1" the value is
        						// "idv1".
        						if (arg.length() > 2)
        						{
            						// An attached value may not start with '-'; for example "-s-x"
            						// is rejected.
            						if (arg.charAt(2) == '-')
            							throw new IOException("ERROR: Invalid value for the argument " + argv[optind]);

            						optArg = new String(arg.substring(2));
        						}
        						else
        						{
        							// The value is the next token: for "-s idv1" optind moves to
        							// "idv1". A missing next token, or one that starts with '-',
        							// is an error.
        							if (optind + 1 == argv.length || argv[optind + 1].charAt(0) == '-')
            							throw new IOException("ERROR: Enter a value for the argument " + argv[optind]);

            						optArg = new String(argv[++optind]);
        						}
        					}

        					validParam = true;
        				}

        				// If the scan reaches the last character of optString with no match, the
        				// letter is unknown; for example "-z" throws here.
        				if (!validParam && i == (optString.length() - 1))
        				{
        					throw new IOException("ERROR: Invalid input argument " + argv[optind]);

        				}
        			}

            		if (!validParam)
            			displayHelp();
        		}
        		else
        			throw new IOException("ERROR: Invalid input argument " + argv[optind]);
        		
        		// This switches on the same letter that was matched above; optArg is non-null only
        		// for letters that take a value.
        		switch (arg.charAt(1))
        		{
        			case 'h' :
        			case '?' :
        				displayHelp();
        				break;
  
        			case 'w' :
        			{
        				// "env:NAME" reads the password from environment variable NAME instead of
        				// argv. If that variable is unset, a message is printed and displayHelp
        				// ends the run.
        				if (optArg.startsWith("env:"))
        				{
        					String env = optArg.substring(4);
        					
        					if (env != null)
        					{
        						m_password = System.getenv(env);        						
        						if (m_password == null)
        						{
        							System.out.println("ERROR: Invalid password argument.");
                            		displayHelp();
        						}
        					}
        					else
        					{
        						System.out.println("ERROR: Invalid password argument.");
                        		displayHelp();
        					}        					            					
        				}
        				else
        					m_password = optArg;
        			}
        			break;
        			
        			case 's' :
        				m_server = optArg;
        				break;

        			case 'a' :
        				m_admin = optArg;
        				break;

        			case 'c' :
        				m_driverContext = optArg;
        				break;
        			case 'n' :
        				m_context = optArg;
        				break;
        				
        			case 'f' :
        				m_configFile = optArg;
        				break;

        			case 'o' :
        				m_optionsFile = optArg;
        				break;

        			case 'l' :
        				// -l names the log directory.
        				m_logDir = new File(optArg);
                        break;
                    
                    case 'i' :
        				// -i names the install root.
        				m_root = new File(optArg);
        				break;
        				
        			case 'p':
        				m_packageDir = optArg;
        				break;
        				
        			case 'b':
        				m_driverOptions = optArg;
        				break;
        			case 'x':
                        m_exit = true;
                        break;  
        				
        			case 'g':  
        				m_isGeneratePrompts = true;
        				break;
        				
        			case 't':
        				m_trace = true;
        				break;
        				
        			case 'S':
        				m_useSecure = true;
        				break;
        				
        			// Compared case-insensitively: "L" turns on the driver list and "P" turns on
        			// the package list; any other value is accepted and does nothing.
        			case 'L':
        			{
        				if(optArg.equalsIgnoreCase("L"))
        				{
        					m_driverList = true;
        				}      
        				
        				if(optArg.equalsIgnoreCase("P"))
        				{
        					m_packageList = true;
        				}
        			}
        			break;
        			
        			case 'd':
                        m_shouldOverwrite = true;
                        break;
                    // -e turns off m_deploySEs, which the constructor sets to true.
                    case 'e':
                        m_deploySEs = false;
                        break;
                    case 'j':
                    	m_syncServers = true;
                    	break;
                        
                    case 'u':
                    	m_upgrade = optArg;
                    	break;
                    case 'm':           
                    	m_mandatoryOnly = true;
                    	break;
                    	
                    // Only "L", in either case, turns on overwrite during deploy; other values do
                    // nothing.
                    case 'O':
                    	// string "L"
                    	if(optArg.equalsIgnoreCase("L"))
                    	{
                    		m_shouldOverwriteDuringDeploy = true;
                    	}
                    	break;
        				
        			// Reached only if optString gains a letter that this switch does not handle.
        			default :
        				System.out.println("ERROR: Invalid input parameter " + arg.charAt(1));
                		displayHelp();
        		}
    		}
        }
    }
    
    /**
     * Prepares installer to run.
     * 
     * @throws IOException
     *             if no command was specified
     */
    public void prepare() throws IOException
    {
    	// prepare checks only the command. If prepareCommand throws, m_ready stays false and the
    	// guarded getters keep throwing.
    	prepareCommand();
        m_ready = true;
    }

    public void prepareCommand() throws IOException {
    	// A -command value is required before the run can go on.
    	if(!JavaUtil.hasString(m_command))
    		throw new IOException("ERROR: no command specified, can't proceed");
    }
    
    private void preparePackageDir() throws IOException
    {
    	// The package directory must be given, must be an existing directory and must contain at
    	// least one entry.
    	if(m_packageDir == null)
    	{
    		throw new IOException("ERROR: Package Dir is not provided, can't proceed");
    	}
    	
    	File tmpFile = new File(m_packageDir);
    	if(!(tmpFile!=null && tmpFile.isDirectory() && tmpFile.list().length>0))
    	{
    		throw new IOException("ERROR: Package dir is not accessible or is empty, can't proceed!");
    	}
    }
    
    private void prepareLdifFile() throws IOException
    {
    }
    
    private void prepareDriverContext() throws IOException
    {
    	// A driver context is required unless -g (generate prompts) was given.
    	if(!m_isGeneratePrompts && !JavaUtil.hasString(m_driverContext))
    		throw new IOException("ERROR: Driver Context missing, can't proceed.");
    }
    
    private void prepareHost() throws IOException
    {
    	// Server, password and admin are all required unless -g was given; if any one is missing,
    	// the check fails.
    	if(!m_isGeneratePrompts && (!JavaUtil.hasString(m_server)
                || !JavaUtil.hasString(m_password)
    			|| !JavaUtil.hasString(m_admin)))
    		throw new IOException("ERROR: One of server,admin or password details missing, can't proceed.");
    }

    private void prepareGeneratePrompts()
    {
    }
    
    private void prepareOptionsFile() throws IOException
    {
    	// Without -g, a non-blank -o value is required; with -g, giving -o at all is an error.
    	if(!m_isGeneratePrompts)
    	{
        	if(m_optionsFile == null || m_optionsFile.toString().trim().length()==0)
        	{
        		throw new IOException("ERROR: Options file is mandatory parameter if generate prompts is not selected.");
        	}
        	else
        	{
        		File tmpFile = new File(m_configFile);
        		if(!(tmpFile!=null && tmpFile.isFile()))
        		{
        			throw new IOException("ERROR: Options file is either not accessible or is empty!");
        		}
        	}
    	}
        else if(m_optionsFile!= null)
        {
        	throw new IOException("ERROR: Options file is not necessary if Generate Prompts is selected.");
        }
    }
    
    /**
     * Returns admin password.
     * 
     * @return String representation of password.
     */
    public String getAdminPass()
    {
        // This and the other guarded getters throw IllegalStateException until prepare has set
        // m_ready.
        if (!m_ready)
        {
            throw new IllegalStateException();
        }
        
        return this.m_password;
    }
    
    /**
     * @return the install root directory
     */
    public File getInstallRoot()
    {
    	if (!m_ready)
    	{
    		throw new IllegalStateException();
    	}
    	
    	return m_root;
    }
    
    /**
     * Returns the port number. Defaults to 0 if nothing else specified.
     * 
     * @return port value as an int
     */
    public int getPort()
    {
        if (!m_ready)
        {
            throw new IllegalStateException();
        }
        
        return this.m_port;
    }
    
    public String getURL()
    {
    	if (!m_ready)
    	{
    		throw new IllegalStateException();
    	}
    	
    	// Returns the value of -n.
    	return m_context;
    }
    
    /**
     * Returns directory where installer can find or save logs.
     * 
     * @return <code>java.io.File</code> pointing to a directory
     */
    public File getLogDir()
    {
        if (!m_ready)
        {
            throw new IllegalStateException();
        }
        
        return this.m_logDir;
    }
    
    /**
     * Returns whether the installation should be done silently.
     * 
     * @return true if the installation is done silently
     */
    public boolean isSilent()
    {
        // Not guarded by m_ready, unlike the five getters above.
        return this.m_silent;
    }
    
    public String getConfigFile()
    {
    	return this.m_configFile;
    }
    
    public String getOptionsFile()
    {
    	return this.m_optionsFile;
    }
    
    public boolean isGeneratePrompts()
    {
    	return this.m_isGeneratePrompts;
    }
    
    public String getAdmin()
    {
    	return this.m_admin;
    }
    
    public String getHost()
    {
    	return this.m_server;
    }
    
    public String getDriverContext()
    {
    	return this.m_driverContext;
    }
    
    public boolean isSecure()
    {
        return m_useSecure;
    }
    
    public boolean isTraceEnabled()
    {
        return m_trace;
    }
    
    public String getPackageDir()
    {
    	return this.m_packageDir;
    }
    
    public String getDriverOptions()
    {
    	return this.m_driverOptions;
    }
    
    public boolean getExitCode()
    {
    	return this.m_exit;
    }
    
    public String getCommand()
    {
    	return m_command;
    }
    
    public boolean printDriverList()
    {
    	return m_driverList;
    }
    
    public boolean printPackagesList()
    {
    	return m_packageList;
    }
    
    public boolean shouldOverWrite()
    {
    	return m_shouldOverwrite;
    }

	public boolean deploySEs() {
		return m_deploySEs;
	}

	public boolean isSyncServer() {
		return m_syncServers;
	}

	public String getUpgradeProjectName() {
		return m_upgrade;
	}

	public boolean isMandatoryOnly() {
		return m_mandatoryOnly;
	}

	public boolean shouldOverwriteDuringDeploy() {
		return m_shouldOverwriteDuringDeploy;
	}
	
}
