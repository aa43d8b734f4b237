/*
 * Starts an HttpServer bound to the loopback address on the given port, with one /location
 * handler. Each request's raw query is decoded, checked against the fixed user hash, and matched
 * against the subfolders of root in listing order, and the first match is zipped from its
 * top-level files only.
 */
package com.obtebex.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the location server (not the real service): answers
 * GET /location?userHash=...&location=... with the location folder under root zipped on each request.
 * The location is a folder name ("office") or "#" and the id in the folder's config.xml ("#42").
 * 200 with the zip, 403 for another user hash, 404 for an unknown location; HttpServer adds the Date header.
 * Alone: java stubs/server/LocationServer.java PORT DIR HASH
 */
public class LocationServer
{
    public static HttpServer start(int port, File root, String userHash) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/location", exchange ->
        {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
            {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body = null;
            int code = userHash.equals(query.get("userHash")) ? 404 : 403;
            File[] dirs = root.listFiles(File::isDirectory);
            for (int i = 0; code == 404 && dirs != null && i < dirs.length; ++i)
            {
                if (matches(dirs[i], query.get("location")))
                {
                    body = zip(dirs[i]);
                    code = 200;
                }
            }
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static boolean matches(File dir, String location) throws IOException
    {
        if (location == null || location.isEmpty())
            return false;
        if (dir.getName().equals(location))
            return true;
        File config = new File(dir, "config.xml");
        return location.startsWith("#") && config.isFile()
            && Files.readString(config.toPath()).contains("<location id=\"" + location.substring(1) + "\"");
    }

    private static byte[] zip(File dir) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes))
        {
            for (File f : dir.listFiles(File::isFile))
            {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/location");
    }
}
