/*
 * Parses single-letter options in the manner of POSIX getopt: letters may be grouped as -ab. A
 * letter followed by ':' in the option string takes an argument, either attached (-fvalue) or as
 * the next word. Parsing stops at the first non-option word, a lone '-', or after '--'.
 */
package mellevex.util;

public class GetOpt
{
    private final String[] m_argv;
    private final String m_optString;
    private int m_index = 0;
    /**
     * Index within the current word; 1 means a new word, just past its '-'.
     */
    private int m_pos = 1;
    private String m_argument;
    private int m_error = 0;

    public GetOpt(String[] argv, String optString)
    {
        m_argv = argv;
        m_optString = optString;
    }

    public String getNextOption()
    {
        m_argument = null;
        if(m_pos == 1)
        {
            if(m_index >= m_argv.length || m_argv[m_index].length() < 2 || !m_argv[m_index].startsWith("-"))
                return null;
            if("--".equals(m_argv[m_index]))
            {
                m_index++;
                return null;
            }
        }

        String arg = m_argv[m_index];
        char option = arg.charAt(m_pos++);
        int idx = m_optString.indexOf(option);
        boolean done = m_pos >= arg.length();
        // Unknown letters, and ':' itself, are still returned but counted as errors, as is a
        // missing argument.
        if(idx < 0 || option == ':')
            m_error++;
        else if(m_optString.startsWith(":", idx + 1))
        {
            if(!done)
                m_argument = arg.substring(m_pos);
            else if(m_index + 1 < m_argv.length)
                m_argument = m_argv[++m_index];
            else
                m_error++;
            done = true;
        }

        if(done)
        {
            m_index++;
            m_pos = 1;
        }
        return String.valueOf(option);
    }

    public String getArgument()
    {
        return m_argument;
    }

    public int getError()
    {
        return m_error;
    }
}
