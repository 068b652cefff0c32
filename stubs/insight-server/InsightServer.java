// Stand-in for the Insight server, which can't be had. It serves the calls that UrlServiceImpl builds and computes
// each answer from what it was sent and from the known components in components.tsv beside it.
// Run: java stubs/insight-server/InsightServer.java [port (8090)] [data file] [report delay in s (10)]
//      [scan interval in s (3600)]; it listens on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InsightServer
{
    record Component( String sha1, String groupId, String artifactId, String version, long created, int popularity,
                      String threat, List<String[]> licenses, List<String[]> issues )
    {
        String gav()
        {
            return groupId + ':' + artifactId + ':' + version;
        }
    }

    /** What was learnt of a repository from its last scan. */
    record Scan( long time, List<Component> found )
    {
    }

    private static final Pattern OBJECT = Pattern.compile( "\\{([^{}]*)\\}" );

    private static final Pattern FIELD = Pattern.compile( "\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"" );

    private static final Pattern SHA1 = Pattern.compile( "<dir [^>]*sha1=\"([0-9a-fA-F]+)\"" );

    private final Map<String, Component> bySha1 = new LinkedHashMap<>();

    private final Map<String, Component> byGav = new LinkedHashMap<>();

    private final Map<String, Scan> scans = new ConcurrentHashMap<>();

    private final long reportDelay, scanInterval;

    InsightServer( Path data, long reportDelay, long scanInterval )
        throws IOException
    {
        this.reportDelay = reportDelay * 1000;
        this.scanInterval = scanInterval * 1000;
        for ( String line : Files.readAllLines( data ) )
        {
            if ( line.isBlank() || line.startsWith( "#" ) )
            {
                continue;
            }
            String[] c = line.split( "\t", -1 );
            Component component =
                new Component( c[0].toLowerCase(), c[1], c[2], c[3],
                               LocalDate.parse( c[4] ).atStartOfDay( ZoneOffset.UTC ).toInstant().toEpochMilli(),
                               Integer.parseInt( c[5] ), c[6], split( c[7], ",", ":" ), split( c[8], ";", "\\|" ) );
            bySha1.put( component.sha1(), component );
            byGav.put( component.gav(), component );
        }
    }

    private static List<String[]> split( String text, String items, String parts )
    {
        List<String[]> result = new ArrayList<>();
        for ( String item : text.split( items ) )
        {
            if ( !item.isBlank() )
            {
                result.add( item.split( parts, 3 ) );
            }
        }
        return result;
    }

    public static void main( String[] args )
        throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8090;
        Path data = Path.of( args.length > 1 ? args[1] : "stubs/insight-server/components.tsv" );
        InsightServer insight = new InsightServer( data, args.length > 2 ? Long.parseLong( args[2] ) : 10,
                                                   args.length > 3 ? Long.parseLong( args[3] ) : 3600 );
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/rest/rhc/", insight::handle );
        server.start();
        System.out.println( "Insight stand-in listening on http://127.0.0.1:" + port );
    }

    private void handle( HttpExchange exchange )
        throws IOException
    {
        try ( exchange )
        {
            String[] path = exchange.getRequestURI().getPath().substring( "/rest/rhc/".length() ).split( "/" );
            String method = exchange.getRequestMethod();
            String query = String.valueOf( exchange.getRequestURI().getQuery() );
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println( method + ' ' + exchange.getRequestURI() );
            if ( path.length == 3 && path[0].equals( "scan" ) )
            {
                scan( exchange, path[1] + '/' + path[2], method, body );
            }
            else if ( path.length == 3 && path[0].equals( "report" ) && method.equals( "GET" ) )
            {
                report( exchange, scans.get( path[1] + '/' + path[2] ) );
            }
            else if ( path.length == 3 && path[1].equals( "galist" ) && method.equals( "POST" ) )
            {
                send( exchange, 200, "application/json", gaList( new String( body, StandardCharsets.UTF_8 ) ) );
            }
            else if ( path.length == 3 && path[1].equals( "gav" ) && method.equals( "POST" ) )
            {
                send( exchange, 200, "application/json",
                      gavList( new String( body, StandardCharsets.UTF_8 ), query.contains( "alerts=true" ) ) );
            }
            else if ( path.length == 6 && path[1].equals( "gavdetails" ) && method.equals( "GET" ) )
            {
                send( exchange, 200, "application/json", gavDetails( path[3], path[4], path[5] ) );
            }
            else
            {
                send( exchange, 404, "text/plain", "Not found" );
            }
        }
        catch ( RuntimeException e )
        {
            e.printStackTrace();
            send( exchange, 400, "text/plain", String.valueOf( e.getMessage() ) );
        }
    }

    private void scan( HttpExchange exchange, String repo, String method, byte[] body )
        throws IOException
    {
        switch ( method )
        {
            case "PUT" -> {
                List<Component> found = new ArrayList<>();
                String xml = new String( new GZIPInputStream( new ByteArrayInputStream( body ) ).readAllBytes(),
                                         StandardCharsets.UTF_8 );
                for ( Matcher m = SHA1.matcher( xml ); m.find(); )
                {
                    Component component = bySha1.get( m.group( 1 ).toLowerCase() );
                    if ( component != null && !found.contains( component ) )
                    {
                        found.add( component );
                    }
                }
                scans.put( repo, new Scan( System.currentTimeMillis(), found ) );
                send( exchange, 200, "application/json", nextTimes( scans.get( repo ) ) );
            }
            case "DELETE" -> {
                scans.remove( repo );
                send( exchange, 200, "application/json", "{}" );
            }
            default -> send( exchange, 200, "application/json", nextTimes( scans.get( repo ) ) );
        }
    }

    /** Seconds until the next scan is wanted and, once a scan came in, until its report is ready. */
    private String nextTimes( Scan scan )
    {
        if ( scan == null )
        {
            return "{\"nextScanUpload\":0}";
        }
        long now = System.currentTimeMillis();
        return "{\"nextScanUpload\":" + Math.max( 0, scan.time() + scanInterval - now ) / 1000
            + ",\"nextReportDownload\":" + Math.max( 0, scan.time() + reportDelay - now ) / 1000 + "}";
    }

    private void report( HttpExchange exchange, Scan scan )
        throws IOException
    {
        if ( scan == null || System.currentTimeMillis() < scan.time() + reportDelay )
        {
            send( exchange, 404, "text/plain", "No report" );
            return;
        }
        int security = 0, license = 0;
        StringBuilder rows = new StringBuilder();
        for ( Component c : scan.found() )
        {
            security += c.issues().size();
            license += !c.threat().isEmpty() && !c.threat().equals( "LIBERAL" ) ? 1 : 0;
            StringBuilder licenses = new StringBuilder(), issues = new StringBuilder();
            c.licenses().forEach( l -> licenses.append( html( l[0] ) ).append( " (" ).append( l[1] ).append( ")<br>" ) );
            c.issues().forEach( i -> issues.append( html( i[0] ) ).append( " (" ).append( i[1] ).append( "): " )
                .append( html( i[2] ) ).append( "<br>" ) );
            rows.append( "<tr><td>" ).append( html( c.gav() ) ).append( "</td><td>" ).append( licenses )
                .append( html( c.threat() ) ).append( "</td><td>" ).append( issues ).append( "</td></tr>\n" );
        }
        String summary = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Repository Health Check</title>"
            + "</head><body>\n<h1>Repository Health Check</h1>\n<p>" + scan.found().size() + " known components, "
            + security + " security issues, " + license + " license issues.</p>\n"
            + "<table border=\"1\"><tr><th>Component</th><th>Licenses</th><th>Security issues</th></tr>\n" + rows
            + "</table>\n</body></html>\n";
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try ( ZipOutputStream zip = new ZipOutputStream( bundle ) )
        {
            zip.putNextEntry( new ZipEntry( "report.properties" ) );
            zip.write( ( "issues.security=" + security + "\nissues.license=" + license + "\nwidth=800\nheight=600\n" )
                .getBytes( StandardCharsets.UTF_8 ) );
            zip.putNextEntry( new ZipEntry( "summary/summary.html" ) );
            zip.write( summary.getBytes( StandardCharsets.UTF_8 ) );
        }
        send( exchange, 200, "application/zip", bundle.toByteArray() );
    }

    private String gaList( String body )
    {
        List<String> answers = new ArrayList<>();
        for ( Map<String, String> ga : parse( body ) )
        {
            Component popular = null;
            for ( Component c : byGav.values() )
            {
                if ( c.groupId().equals( ga.get( "groupId" ) ) && c.artifactId().equals( ga.get( "artifactId" ) )
                    && ( popular == null || c.popularity() > popular.popularity() ) )
                {
                    popular = c;
                }
            }
            answers.add( "{\"ga\":" + ga( ga.get( "groupId" ), ga.get( "artifactId" ) )
                + ( popular != null ? ",\"mostPopularVersion\":" + json( popular.version() ) + ",\"capped\":false" : "" )
                + "}" );
        }
        return "[" + String.join( ",", answers ) + "]";
    }

    private String gavList( String body, boolean alerts )
    {
        List<String> answers = new ArrayList<>();
        for ( Map<String, String> gav : parse( body ) )
        {
            String key = gav.get( "groupId" ) + ':' + gav.get( "artifactId" ) + ':' + gav.get( "version" );
            Component c = byGav.get( key );
            String answer = "{\"gav\":{\"groupId\":" + json( gav.get( "groupId" ) ) + ",\"artifactId\":"
                + json( gav.get( "artifactId" ) ) + ",\"version\":" + json( gav.get( "version" ) ) + "}";
            if ( c != null )
            {
                answer += ",\"createTime\":" + c.created() + ",\"popularity\":" + c.popularity() + ",\"capped\":false";
                answer += c.threat().isEmpty() ? "" : ",\"licenseThreat\":" + json( c.threat() );
                answer += alerts ? ",\"securityAlerts\":" + c.issues().size() + ",\"cappedAlerts\":false" : "";
            }
            answers.add( answer + "}" );
        }
        return "[" + String.join( ",", answers ) + "]";
    }

    private String gavDetails( String groupId, String artifactId, String version )
    {
        Component c = byGav.get( groupId + ':' + artifactId + ':' + version );
        List<String> licenses = new ArrayList<>(), issues = new ArrayList<>();
        String threat = "";
        if ( c != null )
        {
            c.licenses().forEach( l -> licenses.add( "{\"name\":" + json( l[0] ) + ",\"source\":" + json( l[1] ) + "}" ) );
            c.issues().forEach( i -> issues.add( "{\"refid\":" + json( i[0] ) + ",\"source\":\"cve\",\"severity\":"
                + i[1] + ",\"summary\":" + json( i[2] ) + ",\"url\":"
                + json( "https://nvd.nist.gov/vuln/detail/" + i[0] ) + "}" ) );
            threat = c.threat().isEmpty() ? ""
                            : ",\"licenseThreatLevelId\":" + json( threatLevel( c.threat() ) ) + ",\"licenseThreatName\":"
                                + json( c.threat() );
        }
        return "{\"groupid\":" + json( groupId ) + ",\"artifactid\":" + json( artifactId ) + ",\"version\":"
            + json( version ) + threat + ",\"licenses\":[" + String.join( ",", licenses ) + "],\"securityIssues\":["
            + String.join( ",", issues ) + "]}";
    }

    private static String threatLevel( String threat )
    {
        return switch ( threat )
        {
            case "LIBERAL" -> "1";
            case "WEAKCOPYLEFT" -> "2";
            case "COPYLEFT" -> "4";
            default -> "3";
        };
    }

    private static String ga( String groupId, String artifactId )
    {
        return "{\"groupId\":" + json( groupId ) + ",\"artifactId\":" + json( artifactId ) + "}";
    }

    /** Reads a JSON array of flat objects with string values, as the plug-in sends them. */
    private static List<Map<String, String>> parse( String json )
    {
        List<Map<String, String>> objects = new ArrayList<>();
        for ( Matcher o = OBJECT.matcher( json ); o.find(); )
        {
            Map<String, String> fields = new LinkedHashMap<>();
            for ( Matcher f = FIELD.matcher( o.group( 1 ) ); f.find(); )
            {
                fields.put( f.group( 1 ), f.group( 2 ) );
            }
            objects.add( fields );
        }
        return objects;
    }

    private static String json( String text )
    {
        return text == null ? "null" : '"' + text.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
    }

    private static String html( String text )
    {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private static void send( HttpExchange exchange, int status, String type, String body )
        throws IOException
    {
        send( exchange, status, type, body.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void send( HttpExchange exchange, int status, String type, byte[] body )
        throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", type );
        exchange.sendResponseHeaders( status, body.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }
}
