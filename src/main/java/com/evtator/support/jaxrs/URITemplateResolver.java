/*
 * Maps a request path and an HTTP method annotation onto JAX-RS-style annotated classes, then
 * invokes the chosen Java method by reflection. invokePath splits off the query string.
 * matchAndCreateInstance compiles each root class's @Path template into a regex with getMatchItem,
 * picks the most specific match, instantiates it, injects @Resource fields and runs @PostConstruct
 * methods. matchMethod then picks a resource method or sub-resource locator for the remaining URI.
 * invokeMatchedItem builds the arguments and invokes the method; for a locator it repeats
 * matchMethod on the returned object until a resource method yields a DataWrapper. A child
 * resolver shares its parent's root resource table, and its own keys shadow the parent's.
 */
package com.evtator.support.jaxrs;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.service.ServiceLocator;
import com.evtator.support.service.StaticService;
import com.evtator.support.util.BaseWrapper;
import com.evtator.support.util.DataWrapper;
import com.evtator.support.util.DelegateWrapper;
import com.evtator.support.util.LazyWrapper;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;

import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

public class URITemplateResolver {

    /**
     * Raised for template syntax, matching and argument errors; invokeMatchedItem rethrows it
     * unchanged instead of wrapping it, so callers see the resolver's own message.
     */
    public static final class ResolverException extends IllegalArgumentException {
        public ResolverException(String msg) {
            super(msg);
        }
    }

    public static class JaxRsPathLexer {
        public String s;
        public int pos;

        public JaxRsPathLexer(String s) {
            this.s = s;
            this.pos = 0;
        }

        public char peekChar() {
            if (this.pos < this.s.length()) {
                return this.s.charAt(this.pos);
            }
            return '\0';
        }
        /**
         * Looks ahead without consuming; getMatchItem uses an offset of 1 to detect a slash that
         * is the template's last character.
         */
        public char peekChar(int ahead) {
            if (this.pos + ahead < this.s.length()) {
                return this.s.charAt(this.pos + ahead);
            }
            return '\0';
        }
        public void getChar() {
            this.pos++;
        }

        /**
         * The first character must be a letter, digit or underscore; later ones may also be '.' or
         * '-'. For example, "{user.id}" yields "user.id". An empty placeholder such as "{}" or
         * "{:x}" throws.
         */
        public String getName() {
            int pos0 = this.pos;
            char c = peekChar();
            if (!isAlpha(c) && !isDigit(c) && c != '_') {
                throw new ResolverException("illegal name at pos " + pos + ": " + s);
            }
            getChar();
            for (;;) {
                c = peekChar();
                if (!isAlpha(c) && !isDigit(c) && c != '.' && c != '_' && c != '-') {
                    break;
                }
                getChar();
            }
            return this.s.substring(pos0, this.pos);
        }

        /**
         * Consumes everything up to the first '}' or the end of input, including spaces, without
         * counting braces. The closing brace is left for the caller to check.
         */
        public String getRegex() {
            int pos0 = this.pos;
            for (;;) {
                char c = peekChar();
                if (c == '}' || c == '\0') {
                    break;
                }
                getChar();
            }
            return this.s.substring(pos0, this.pos);
        }

        /**
         * Skips only spaces and tabs; other whitespace ends the skip.
         */
        public void skipWS() {
            for (;;) {
                int c = peekChar();
                if (c != ' ' && c != '\t') {
                    break;
                }
                this.getChar();
            }
        }

        /**
         * ASCII letters only; any non-ASCII letter returns false.
         */
        public static boolean isAlpha(char c) {
            if (c < 'A') {
                return false;
            } else if (c <= 'Z') {
                return true;
            }
            if (c < 'a') {
                return false;
            } else if (c <= 'z') {
                return true;
            }
            return false;
        }

        public static boolean isDigit(char c) {
            if (c < '0') {
                return false;
            } else if (c <= '9') {
                return true;
            }
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static final Class<? extends Annotation> SUPPORTED_METHOD_ANNOTATIONS[] = (Class<? extends Annotation>[])new Class<?>[] {
        GET.class,
        POST.class,
        HEAD.class,
    };

    /**
     * Root resource classes keyed by name, so that a key can be replaced or removed and a child
     * table can shadow its parent's entries.
     */
    private class RootResources {
        private RootResources parentResources;
        private HashMap<String, Class<?>> resources;
        public RootResources(RootResources parentResources) {
            this.parentResources = parentResources;
            this.resources = new HashMap<String, Class<?>>();
        }
        public void addResource(String key, Class<?> c) {
            this.resources.put(key, c);
        }
        public boolean removeResource(String key) {
            return this.resources.remove(key) != null;
        }
        /**
         * With no parent, returns the live values view of this table. Otherwise it concatenates
         * its own classes with the immediate parent's classes whose key is not present here. For
         * example, parent {a: A, b: B} and child {b: C} yield C and A, in HashMap order.
         */
        public Iterable<Class<?>> getResources() {
            if (this.parentResources == null) {
                return this.resources.values();
            }
            // own resources plus the parent's resources not overridden by an own key
            return IterableFj.concat(
                this.resources.values(),
                IterableFj.<Map.Entry<String, Class<?>>, Class<?>>map(
                    IterableFj.filter(this.parentResources.resources.entrySet(), new FunctionalJava.F<Map.Entry<String, Class<?>>, Boolean>() {
                        public Boolean f(Map.Entry<String, Class<?>> e) {
                            return !RootResources.this.resources.containsKey(e.getKey());
                        }
                    }), new FunctionalJava.F<Map.Entry<String, Class<?>>, Class<?>>() {
                        public Class<?> f(Map.Entry<String, Class<?>> e) {
                            return e.getValue();
                        }
                    })
            );
        }
    }

    public URITemplateResolver() {
        this(null);
    }

    /**
     * The child's table holds a reference to the parent's table, not a copy, so the parent's
     * entries are read whenever getResources is called.
     */
    protected URITemplateResolver(RootResources parentResources) {
        this.rootResources = new RootResources(parentResources);
    }

    /**
     * Keys added to or removed from the child affect only the child; the parent's table is not
     * modified.
     */
    public URITemplateResolver createChildResolver() {
        return new URITemplateResolver(this.rootResources);
    }

    public RootResources rootResources;
    public void addRootResource(String key, Class<?> c) {
        this.rootResources.addResource(key, c);
    }
    /**
     * Removal goes by key only; the class argument is not consulted.
     */
    public boolean removeRootResource(String key, Class<?> c) {
        return this.rootResources.removeResource(key);
    }

    public String normalizeURI(String uri) {
        return uri;
    }

    /**
     * One candidate match: a compiled template matcher bound to a URI, plus the template's
     * parameter names. After selection it also holds the target instance and method. Candidates
     * sort by specificity through compareTo.
     */
    public class MatchItem implements Comparable<MatchItem> {
        public Class<?> c;
        public String patternStr;
        public Matcher matcher;
        public String remainingURI;
        public String resultMimetype;

        /**
         * True when m carries the requested HTTP annotation, so invokeMatchedItem returns its
         * result directly. When false, m is a sub-resource locator, and its result is matched
         * again.
         */
        boolean isMethod;
        /**
         * Path parameter names in template order; getParam reads names.get(i) from capturing group
         * i + 1.
         */
        List<String> names = new ArrayList<String>();
        public Object o;
        public Method m;
        /**
         * Holds the first value of each query key, as set by invokePath. It is copied onto each
         * new MatchItem across locator hops.
         */
        Map<String, Object> queryParams;
        public Map<String, Object> getQueryParams() {
            return queryParams;
        }
        public void setQueryParameters(Map<String, Object> queryParams) {
            this.queryParams = queryParams;
        }

        /**
         * Specificity counters filled by getMatchItem: template literal characters (excluding a
         * dropped trailing slash), {...} placeholders, and placeholders with an explicit regex.
         */
        int literalCount;
        int capturingGroupCount;
        int capturingGroupCountNonDefault;

        /**
         * Sorts in descending specificity: more literal characters first, then more placeholders,
         * then more explicit-regex placeholders. For example, "/users/me" has 9 literal characters
         * and "/users/{id}" has 7, so "/users/me" sorts first. Equal items return 0, and
         * Collections.sort keeps their insertion order.
         */
        @Override
        public int compareTo(MatchItem o) {
            if (this.literalCount < o.literalCount) return 1;
            if (this.literalCount > o.literalCount) return -1;

            if (this.capturingGroupCount < o.capturingGroupCount) return 1;
            if (this.capturingGroupCount > o.capturingGroupCount) return -1;

            int diff = this.capturingGroupCountNonDefault - o.capturingGroupCountNonDefault;
            return -(diff);
        }

        /**
         * Requires a full match. The last group is always the trailing "(/.*)?", so remainingURI
         * is the rest starting with '/', or null when nothing remains. For example, "/users/{id}"
         * against "/users/42/orders" gives remainingURI "/orders".
         */
        public boolean matches() {
            if (this.matcher.matches()) {
                this.remainingURI = this.matcher.group(this.matcher.groupCount());
                return true;
            }
            return false;
        }
        /**
         * For PathParam, the value is the matched text of the placeholder with that name; an
         * unknown name throws. For QueryParam, it returns null when no query was set. Any other
         * annotation yields null.
         */
        public Object getParam(Annotation type, String name) {
            if (type instanceof PathParam) {
                for (int i = 0; i < this.names.size(); ++i) {
                    if (this.names.get(i).equals(name)) {
                        return this.matcher.group(i + 1);
                    }
                }

                throw new ResolverException("unknown parameter: " + name);
            } else if (type instanceof QueryParam) {
                if (this.queryParams == null) {
                    return null;
                }
                return this.queryParams.get(name);
            }
            return null;
        }

        @Override
        public String toString() {
            return this.patternStr + " " + this.names;
        }
    }

    /**
     * Compiles a template into a regex and binds it to uriPrefix; both arguments get a leading '/'
     * if missing. Literal characters are appended unquoted, so Pattern interprets them. For
     * example, "/users/{id: [0-9]+}/" becomes "/users/([0-9]+)(/.*)?" with literalCount 7,
     * capturingGroupCount 1 and capturingGroupCountNonDefault 1.
     */
    public MatchItem getMatchItem(String path, String uriPrefix) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!uriPrefix.startsWith("/")) {
            uriPrefix = "/" + uriPrefix;
        }
        MatchItem result = new MatchItem();
        StringBuilder patternStr = new StringBuilder();
        JaxRsPathLexer l = new JaxRsPathLexer(path);
        for (char c; (c = l.peekChar()) != '\0'; ) {
            if (c == '{') {
                l.getChar();
                result.capturingGroupCount++;
                l.skipWS();
                result.names.add(l.getName());
                l.skipWS();
                // The default placeholder pattern is a lazy run of non-slash characters, so it
                // never spans path segments.
                String regex = "([^/]+?)";
                if (l.peekChar() == ':') {
                    l.getChar();
                    l.skipWS();
                    regex = "(" + l.getRegex() + ")";
                    l.skipWS();
                    result.capturingGroupCountNonDefault++;
                }
                patternStr.append(regex);
                c = l.peekChar();
                if (c != '}') {
                    throw new ResolverException("} expected at pos " + l.pos + ": " + l.s);
                }
                l.getChar();
            } else if (l.peekChar(1) == '\0' && c == '/') {
                l.getChar();
            } else {
                l.getChar();
                patternStr.append(c);
                result.literalCount++;
            }
        }
        // The tail group captures whatever follows the template for sub-resource matching, and it
        // is always the last group.
        patternStr.append("(/.*)?");
        result.patternStr = patternStr.toString();
        Pattern pattern = Pattern.compile(patternStr.toString());
        // The matcher is only bound here; matches() runs it and sets remainingURI.
        result.matcher = pattern.matcher(uriPrefix);
        return result;
    }

    public MatchItem matchAndCreateInstance(String uri, Class<? extends Annotation> method, RestContext restContext) throws Exception {
        ArrayList<MatchItem> mis = new ArrayList<MatchItem>();
        for (Class<?> c : this.rootResources.getResources()) {
            Path path = c.getAnnotation(Path.class);
            if (path == null) continue;
            MatchItem mi = this.getMatchItem(path.value(), uri);
            mi.c = c;
            if (mi.matches()) {
                mis.add(mi);
            }
        }
        if (mis.size() == 0) {
            throw new ResolverException("no matching class found for: " + uri);
        }
        Collections.sort(mis);
        MatchItem mi = mis.get(0);
        mi.o = mi.c.newInstance();

        injectContext(restContext, mi.o);
        postConstruct(mi.o);
        return matchMethod(mi.o, mi.remainingURI, method);
    }

    /**
     * A null annotation class means GET. An empty or "/" URI is resolved by scanning methods
     * directly; any other URI goes through findMatchItems and specificity sorting.
     */
    public MatchItem matchMethod(Object o, String uri, Class<? extends Annotation> resourceAnnotationClass) {
        if (resourceAnnotationClass == null) {
            resourceAnnotationClass = GET.class;
        }

        MatchItem mi = null;
        // The first method with the requested annotation and no @Path wins and ends the scan. A
        // method without the requested annotation but with @Path("/") is remembered as a locator,
        // and a later one replaces an earlier one. The outcome among several candidates depends on
        // getMethods order.
        if (uri == null || uri.equals("/")) {
            for (Method m : o.getClass().getMethods()) {
                Annotation annotation = m.getAnnotation(resourceAnnotationClass);
                Path path = m.getAnnotation(Path.class);
                if (annotation == null) {
                    if (path != null) {
                        String pathValue = path.value();
                        if ("/".equals(pathValue)) {
                            // This item is never run through matches(), so its remainingURI stays
                            // null, and the locator's returned object is matched again with a null
                            // URI.
                            mi = this.getMatchItem(pathValue, "/");
                            mi.o = o;
                            mi.m = m;
                        }
                    }
                } else {
                    if (path == null) {
                        mi = new MatchItem();
                        mi.o = o;
                        mi.m = m;
                        mi.isMethod = true;
                        break;
                    }
                }
            }
            if (mi == null) {
                throw new ResolverException("no matching resource locator found in class " + o.getClass() + " for annotation " + resourceAnnotationClass.getSimpleName() + " and uri " + uri);
            }
            this.evaluateMimeType(mi);
            return mi;
        }
        ArrayList<MatchItem> mis = new ArrayList<MatchItem>();
        mis.clear();
        boolean foundMethod = this.findMatchItems(o, uri, resourceAnnotationClass, mis);
        // A HEAD request with no HEAD resource method ending at this URI is retried as GET. Any
        // locators already collected are discarded and found again by the GET pass.
        if (!foundMethod && resourceAnnotationClass == HEAD.class) {
            mis.clear();
            this.findMatchItems(o, uri, GET.class, mis);
        }
        if (mis.size() == 0) {
            throw new ResolverException("no matching resource method found in class " + o.getClass() + " for annotation " + resourceAnnotationClass.getSimpleName() + " and uri " + uri);
        }
        // Resource methods and locators compete in one sorted list, so the most specific template
        // wins regardless of kind.
        Collections.sort(mis);
        mi = mis.get(0);
        this.evaluateMimeType(mi);
        return mi;
    }

    private void evaluateMimeType(MatchItem mi) {
        Produces produces = mi.m.getAnnotation(Produces.class);
        Class<?> returnType = mi.m.getReturnType();
        if (produces != null) {
            String[] types = produces.value();
            if (types != null && types.length == 1 && types[0].indexOf(',') == -1) {
                mi.resultMimetype = types[0];
            } else {
                if (AXml.class.isAssignableFrom(returnType)) {
                    mi.resultMimetype = "text/xml";
                }
            }
        } else {
            if (AXml.class.isAssignableFrom(returnType)) {
                mi.resultMimetype = "text/xml";
            }
        }
    }

    private boolean findMatchItems(Object o, String uri, Class<? extends Annotation> resourceAnnotationClass, ArrayList<MatchItem> result) {
        boolean foundMethod = false;
        for (Method m : o.getClass().getMethods()) {
            Path path = m.getAnnotation(Path.class);
            if (path == null) continue;

            MatchItem mi = this.getMatchItem(path.value(), uri);
            mi.o = o;
            mi.m = m;
            if (mi.matches()) {
                boolean haveMethodAnnotation = false;
                for (Class<? extends Annotation> a : SUPPORTED_METHOD_ANNOTATIONS) {
                    if (m.getAnnotation(a) != null) {
                        haveMethodAnnotation = true;
                        if (a == resourceAnnotationClass) {
                            mi.isMethod = true;
                            if (mi.remainingURI == null || mi.remainingURI.equals("/")) {
                                foundMethod = true;
                                result.add(mi);
                            }
                            break;
                        }
                    }
                }
                if (!haveMethodAnnotation) {
                    result.add(mi);
                }
            }
        }
        return foundMethod;
    }

    /**
     * Builds the arguments for mi.m, invokes it with the resource's class loader as context
     * loader, and recurses through locators. A POST resource method must take parameters; with
     * exactly one, that parameter receives the post data converted to its type.
     */
    private DataWrapper invokeMatchedItem(MatchItem mi, Class<? extends Annotation> method, DataWrapper postData, RestContext restContext) throws Exception {
        Class<?>[] parameterTypes = mi.m.getParameterTypes();
        Annotation[][] parameterAnnotations = mi.m.getParameterAnnotations();
        if (mi.isMethod && method == POST.class && parameterTypes.length == 0) {
            throw new ResolverException("Method needs parameters to accept a post request: " + mi.m.getName());
        }
        Object[] args = new Object[parameterTypes.length];
        int pathParamCount = 0;
        if (mi.isMethod && method == POST.class && parameterTypes.length == 1) {
            // the single parameter receives the post data
            args[0] = postData.as(parameterTypes[0]);
        } else {
            // Each parameter needs a PathParam, QueryParam, HeaderParam or Context annotation.
            // Among the first three, the first one seen wins, but Context overrides any of them. A
            // DefaultValue is used whenever the looked-up value is null.
            for (int i = 0; i < parameterTypes.length; ++i) {
                Annotation paramAnnotation = null;
                String name = null;
                String defaultValue = null;
                for (Annotation annotation : parameterAnnotations[i]) {
                    if (paramAnnotation == null && annotation instanceof PathParam) {
                        pathParamCount++;
                        paramAnnotation = annotation;
                        name = ((PathParam)annotation).value();
                    }
                    if (paramAnnotation == null && annotation instanceof QueryParam) {
                        paramAnnotation = annotation;
                        name = ((QueryParam)annotation).value();
                    }
                    if (paramAnnotation == null && annotation instanceof HeaderParam) {
                        paramAnnotation = annotation;
                        name = ((HeaderParam)annotation).value();
                    }
                    if (annotation instanceof DefaultValue) {
                        defaultValue = ((DefaultValue)annotation).value();
                    }
                    if (annotation instanceof Context) {
                        paramAnnotation = annotation;
                        name = "@Context";
                    }
                }
                if (name == null) {
                    throw new ResolverException("parameter " + (i + 1) + " has neither PathParam, QueryParam or HeaderParam annotation");
                }
                assert paramAnnotation != null;
                Object paramValue = null;
                if (paramAnnotation instanceof PathParam || paramAnnotation instanceof QueryParam) {
                    paramValue = mi.getParam(paramAnnotation, name);
                } else if (paramAnnotation instanceof HeaderParam) {
                    HttpServletRequest request = restContext.getResource(HttpServletRequest.class);
                    Enumeration<String> headers = request.getHeaders(name);

                    // Header parameters receive the list of all values for that header, or an
                    // empty list when the request returns null.
                    paramValue = headers != null ? Collections.list(headers) : Collections.emptyList();
                } else if (paramAnnotation instanceof Context) {
                    HttpServletRequest request = restContext.getResource(HttpServletRequest.class);
                    paramValue = request; // If we add other @context parameters we have to map class to actual paramValue.
                }
                if (paramValue == null) {
                    paramValue = defaultValue;
                }

                // A PathSegment parameter gets its value parsed as ';'-separated matrix
                // parameters; its path is always null.
                if (PathSegment.class.isAssignableFrom(parameterTypes[i])) {
                    MultivaluedMapImpl<String, String> mvm = new MultivaluedMapImpl<String, String>();
                    getStructuredParams(mvm, (String)paramValue, ";");
                    args[i] = new PathSegmentImpl(mvm, null);
                } else {
                    args[i] = TypeConversion.toType(parameterTypes[i], paramValue);
                }
            }
        }

        // Each PathParam parameter counts once, and the total must equal the number of
        // placeholders in the template. In the single-argument POST case the count stays 0, so
        // that case only succeeds for templates without placeholders.
        if (pathParamCount != mi.names.size()) {
            throw new ResolverException("number of arguments don't match, got: " + mi.names + ", method " + mi.m.getName() + ", but " + mi.names.size() + " path parameters required");
        }
        {
            // The context class loader is switched to the resource's loader for the invocation and
            // restored in finally, even when the invocation fails.
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();
            try  {
                Thread.currentThread().setContextClassLoader(mi.o.getClass().getClassLoader());
                if (mi.isMethod) {
                    return convertToDataWrapper(mi.m.invoke(mi.o, args), mi.resultMimetype);
                }
                // A locator's return value becomes the next resource, and a null return yields a
                // null result. Unlike the root instance, the returned object gets no injection or
                // @PostConstruct call here.
                Object o = mi.m.invoke(mi.o, args);
                if (o == null) {
                    return null;
                }
                Map<String, Object> queryParams = mi.getQueryParams();
                mi = this.matchMethod(o, mi.remainingURI, method);
                mi.setQueryParameters(queryParams);
                return this.invokeMatchedItem(mi, method, postData, restContext);
            } catch (ResolverException e) {
                throw e;
            } catch (Throwable e) {
                Throwable failure = e;
                if (failure instanceof InvocationTargetException && failure.getCause() != null) {
                    failure = failure.getCause();
                }
                if (failure instanceof Error) throw (Error)failure;
                if (failure instanceof ResolverException) throw (ResolverException)failure;
                if (failure instanceof Exception) throw (Exception)failure;
                throw new RuntimeException(failure);
            }
            finally {
                Thread.currentThread().setContextClassLoader(ccl);
            }
        }
    }

    /**
     * A DataWrapper without its own mimetype receives resultMimetype, either set in place on a
     * BaseWrapper or through a DelegateWrapper that adds a Content-Type header. Any other result,
     * including null, is wrapped in a LazyWrapper.
     */
    private DataWrapper convertToDataWrapper(Object result, String resultMimetype) {
        DataWrapper wrapper = null;
        if (result instanceof DataWrapper) {
            wrapper = (DataWrapper)result;
            if (resultMimetype != null && wrapper.mimetype() == null) {
                if (result instanceof BaseWrapper) {
                    ((BaseWrapper)wrapper).setHeaderField("Content-Type", resultMimetype);
                } else {
                    Map<String, Object> headerFields = new HashMap<String, Object>();
                    headerFields.put("Content-Type", resultMimetype);
                    wrapper = new DelegateWrapper(headerFields, wrapper);
                }
            }
        } else {
            wrapper = new LazyWrapper(result, resultMimetype);
        }
        return wrapper;
    }

    /**
     * Uses the RestContext of the current service context.
     */
    public DataWrapper invokePath(String path, Class<? extends Annotation> method, DataWrapper postData) throws Exception {
        return this.invokePath(path, method, postData, RestContext.getForServiceContext());
    }

    public DataWrapper invokePath(String path, Class<? extends Annotation> method, DataWrapper postData, RestContext restContext) throws Exception {
        long t = System.currentTimeMillis();
        Logger logger = ContextLogger.getLogger(this.getClass().getName());
        String fullPath = path;
        MatchItem mi = null;
        try {
            int queryIndex = path.lastIndexOf('?');
            int slashIndex = path.lastIndexOf('/');
            String query = null;
            // The query is split off only when the last '?' comes after the last '/'. For example,
            // "/a/b?x=1&x=2" gives path "/a/b" and query "x=1&x=2", while "/a?x=/b" is treated
            // entirely as a path.
            if (queryIndex >= 0 && slashIndex < queryIndex) {
                query = path.substring(queryIndex + 1);
                path = path.substring(0, queryIndex);
            }
            // If this call throws, mi stays null and no @PreDestroy runs, even when the instance
            // had already been created.
            mi = this.matchAndCreateInstance(path, method, restContext);
            if (query != null) {
                MultiMap<String> queryParamsMM = new MultiMap<String>();
                UrlEncoded.decodeTo(query, queryParamsMM, "UTF-8");
                Map<String, Object> queryParams = new HashMap<String, Object>();
                for (Map.Entry<String, List<String>> entry : queryParamsMM.entrySet()) {
                    // Only the first value of a repeated key is kept; "x=1&x=2" yields x = "1".
                    queryParams.put(entry.getKey(), entry.getValue().get(0));
                }
                mi.setQueryParameters(queryParams);
            }
            return this.invokeMatchedItem(mi, method, postData, restContext);
        } finally {
            // mi.o is the root instance, because matchMethod copies it into the selected item;
            // objects returned by locators are not destroyed here. An exception from preDestroy
            // replaces any exception in flight and skips the log line.
            if (mi != null && mi.o != null) preDestroy(mi.o);

            if (logger.isLoggable(Level.INFO)) {
                String methodStr;
                // A null method is logged as "get", consistent with matchMethod treating null as
                // GET.
                if (method == null || method == GET.class) {
                    methodStr = "get";
                } else if (method == HEAD.class) {
                    methodStr = "head";
                } else if (method == POST.class) {
                    methodStr = "post";
                } else {
                    methodStr = method.getSimpleName().toLowerCase();
                }
                logger.info(methodStr + ": " + fullPath + ", " + (System.currentTimeMillis() - t) + "ms");
            }
        }
    }

    /**
     * Splits s on sep and adds each non-empty token to result as a name/value pair; null or empty
     * input adds nothing. For example, "a=1;b=x%20y;c" adds a: "1", b: "x y" and c: "".
     */
    public static void getStructuredParams(MultivaluedMap<String, String> result, String s, String sep)
    {
        if (s == null  || s.length() == 0)
        {
            // return empty parameter set.
            return;
        }

        int start = 0;
        int end;
        for (; (end = s.indexOf(sep, start)) >= 0; start = end + Math.max(sep.length(), 1))
        {
            String token = s.substring(start, end);
            if (token.length() > 0)
                getStructuredParams(result, token);
        }

        // last one
        String token = s.substring(start);
        if (token.length() > 0)
            getStructuredParams(result, token);
    }

    /**
     * The name is everything before the first '=' and is not decoded; the value is URL-decoded as
     * UTF-8. A token without '=' gets the empty string as its value. Repeated names append further
     * values.
     */
    private static void getStructuredParams(MultivaluedMap<String, String> result, String token)
    {
        int index = token.indexOf('=');
        String name;
        String value;

        if (index == -1)
        {
            name = token;
            value = "";
        }
        else
        {
            name = token.substring(0, index);
            value = token.substring(index+1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // ignore exception. shouldn't happen.
            }
        }

        result.add(name, value);
    }

    /**
     * Exposes matrix parameters parsed by getStructuredParams.
     */
    private class PathSegmentImpl implements PathSegment {

        MultivaluedMap<String, String> map;
        String path;

        public PathSegmentImpl(MultivaluedMap<String, String> map, String path) {
            this.map = map;
            this.path = path;
        }

        public MultivaluedMap<String, String> getMatrixParameters() {
            return this.map;
        }

        public String getPath() {
            return this.path;
        }
    }

    /**
     * A HashMap of value lists implementing MultivaluedMap.
     */
    public static class MultivaluedMapImpl<K, V> extends HashMap<K, List<V>> implements MultivaluedMap<K,V> {

        /**
         * Creates and stores an empty list on first access, so a key can exist with no values.
         */
        private List<V> getValues(K key) {
            List<V> list = this.get(key);
            if (list == null) {
                list = new ArrayList<V>();
                this.put(key, list);
            }
            return list;
        }

        public void add(K key, V value) {
            List<V> list = this.getValues(key);
            list.add(value);
        }


        /**
         * Returns null both for an absent key and for a key with an empty list.
         */
        public V getFirst(K key) {
            List<V> list = this.get(key);
            if (list == null || list.size() == 0) {
                return null;
            }
            return list.get(0);
        }

        /**
         * A null array throws, and an empty one returns without creating the key. Null elements
         * are skipped, so an array of only nulls leaves an empty list under the key.
         */
        public void addAll(K key, V... newValues) {
            if (newValues == null) {
                throw new ResolverException("Supplied array of values must not be null.");
            } else if (newValues.length == 0) {
                return;
            }

            List<V> list = this.getValues(key);

            for (V value : newValues) {
                if (value != null) {
                    list.add(value);
                }
            }
        }

        /**
         * Same rules as the array overload: a null list throws, an empty one is a no-op, and null
         * elements are skipped.
         */
        public void addAll(K key, List<V> valueList) {
            if (valueList == null) {
                throw new ResolverException("Supplied list of values must not be null.");
            } else if (valueList.isEmpty()) {
                return;
            }

            List<V> list = this.getValues(key);

            for (V value : valueList) {
                if (value != null) {
                    list.add(value);
                }
            }
        }

        /**
         * The key is created even when value is null; a non-null value goes in front of the
         * existing values.
         */
        public void addFirst(K key, V value) {
            List<V> list = this.getValues(key);

            if (value != null) {
                list.add(0, value);
            }
        }

        public boolean equalsIgnoreValueOrder(MultivaluedMap<K, V> kvMultivaluedMap) {
            return false;
        }

        /**
         * Replaces any existing list with one holding just value, which may be null.
         */
        public void putSingle(K key, V value) {
            List<V> list = new ArrayList<V>();
            this.put(key, list);
            list.add(value);
        }
    }

    @Deprecated
    public static void injectContext(Object o) {
        injectContext(RestContext.getForServiceContext(), o);
    }
    @Deprecated
    public static void injectContext(RestContext restContext, Object o) {
        if (restContext == null) return;
        Class<?> c = o.getClass();
        while (c != null) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                Resource annotation = field.getAnnotation(Resource.class);
                if (annotation != null) {
                    Object fieldValue = restContext.getResource(field.getType());
                    try {
                        if (fieldValue == null) {
                            // auto-resolve server resource
                            Class<?> cl = field.getType();
                            if (!cl.isInterface() && !Modifier.isAbstract(cl.getModifiers())) {
                                // instantiate class instance
                                for (Constructor<?> constructor : cl.getConstructors()) {
                                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                                    if (parameterTypes.length == 0) {
                                        fieldValue = constructor.newInstance();
                                        injectContext(restContext, fieldValue);
                                        break;
                                    }
                                }
                            }
                        }
                        if (fieldValue == null) {
                            // auto-resolve service
                            Class<?> cl = field.getType();
                            if (cl.isInterface() && StaticService.class.isAssignableFrom(cl)) {
                                Class<StaticService> staticClass = (Class<StaticService>)cl;
                                fieldValue = ServiceLocator.getStaticService(staticClass);
                            }
                        }
                        if (fieldValue != null) {
                            field.setAccessible(true);
                            field.set(o, fieldValue);
                        }
                    } catch (RuntimeException e) {
                        // Checked reflection failures are wrapped in RuntimeException; runtime
                        // ones propagate as they are.
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            c = c.getSuperclass();
        }
    }

    public static void postConstruct(Object o) {
        Class<?> c = o.getClass();
        while (c != null) {
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                PostConstruct annotation = method.getAnnotation(PostConstruct.class);
                if (annotation != null) {
                    try {
                        try {
                            method.setAccessible(true);
                        } catch (Throwable t) {
                            // ignore
                        }
                        method.invoke(o);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            c = c.getSuperclass();
        }
    }

    /**
     * Same hierarchy walk as postConstruct, but a failing setAccessible is not caught here, so a
     * runtime failure from it propagates to invokePath's finally block.
     */
    public static void preDestroy(Object o) {
        Class<?> c = o.getClass();
        while (c != null) {
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                PreDestroy annotation = method.getAnnotation(PreDestroy.class);
                if (annotation != null) {
                    try {
                        method.setAccessible(true);
                        method.invoke(o);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            c = c.getSuperclass();
        }
    }
}
