/*
 * STAND-IN for the GPU, which this machine doesn't have: a java.lang.reflect.Proxy answering
 * libGDX's GL20 and Android's GL10 calls. It hands out ids, compiles and links every shader, reads
 * the active uniforms and attributes from the shaders' declarations, and keeps the last value each
 * uniform received (by name) and the number of draw calls, so that a reader sees what was drawn.
 */
package com.torvatec.geswallpapers.stubs;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers libGDX's GL20 and Android's GL10 calls through a reflective proxy without drawing
 * anything. Ids come from one counter. Linking parses the shader source for uniforms and
 * attributes. Uniform uploads and draw calls are recorded for takeUniforms and takeDrawCalls to
 * read.
 */
public final class StandInGL implements InvocationHandler {
    private static final Pattern DEFINE = Pattern.compile("#define\\s+(\\w+)\\s+(\\w+)");
    private static final Pattern STRUCT = Pattern.compile("struct\\s+(\\w+)\\s*\\{([^}]*)\\}");
    private static final Pattern FIELD = Pattern.compile("(\\w+)\\s+(\\w+)\\s*;");
    private static final Pattern DECLARATION = Pattern.compile(
            "\\b(uniform|attribute)\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+(\\w+)\\s*(?:\\[\\s*(\\w+)\\s*\\])?\\s*;");
    private static final Pattern UNIFORM_CALL = Pattern.compile("glUniform(Matrix)?(\\d)[fi](v?)");
    private static final Map<String, Integer> TYPES = Map.of("float", GL20.GL_FLOAT, "int", GL20.GL_INT,
            "bool", GL20.GL_BOOL, "vec2", GL20.GL_FLOAT_VEC2, "vec3", GL20.GL_FLOAT_VEC3, "vec4", GL20.GL_FLOAT_VEC4,
            "mat3", GL20.GL_FLOAT_MAT3, "mat4", GL20.GL_FLOAT_MAT4, "sampler2D", GL20.GL_SAMPLER_2D,
            "samplerCube", GL20.GL_SAMPLER_CUBE);

    /** An active uniform or attribute as glGetActive* reports it. */
    private record Variable(String name, int size, int type) {
    }

    private static final class Program {
        final List<Integer> shaders = new ArrayList<>();
        final List<Variable> uniforms = new ArrayList<>(), attributes = new ArrayList<>();
        final Map<String, Integer> uniformLocations = new HashMap<>(), attributeLocations = new HashMap<>();
        final Map<Integer, String> uniformNames = new HashMap<>();
        int nextLocation;
    }

    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, String> shaderSources = new HashMap<>();
    private final Map<Integer, Program> programs = new HashMap<>();
    private final Map<String, float[]> uniformValues = new LinkedHashMap<>();
    private final AtomicInteger drawCalls = new AtomicInteger();
    private Program current;
    public final GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class<?>[]{GL20.class, javax.microedition.khronos.opengles.GL10.class}, this);

    /** The last value each uniform received since the last call, by name. */
    public synchronized Map<String, float[]> takeUniforms() {
        Map<String, float[]> values = new TreeMap<>(uniformValues);
        uniformValues.clear();
        return values;
    }

    /** Programs created and not deleted yet. */
    public synchronized int livePrograms() {
        return programs.size();
    }

    public int takeDrawCalls() {
        return drawCalls.getAndSet(0);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "StandInGL";
            case "glGetString": return args[0].equals(GL20.GL_VERSION) ? "OpenGL ES 2.0 stand-in" : "stand-in";
            // Info logs are always empty here, whereas a real driver returns the compiler or
            // linker messages.
            case "glGetShaderInfoLog": case "glGetProgramInfoLog": return "";
            case "glCreateShader": case "glGenTexture": case "glGenBuffer": case "glGenFramebuffer":
            case "glGenRenderbuffer": return ids.getAndIncrement();
            case "glCreateProgram": {
                int id = ids.getAndIncrement();
                programs.put(id, new Program());
                return id;
            }
            case "glGenTextures": case "glGenBuffers": case "glGenFramebuffers": case "glGenRenderbuffers":
                for (int i = 0; i < (Integer) args[0]; i++) put(args, 1, i, ids.getAndIncrement());
                return null;
            case "glShaderSource": shaderSources.put((Integer) args[0], (String) args[1]); return null;
            case "glAttachShader": programs.get(args[0]).shaders.add((Integer) args[1]); return null;
            case "glDeleteProgram": programs.remove(args[0]); return null;
            case "glLinkProgram": link(programs.get(args[0])); return null;
            case "glUseProgram": current = programs.get(args[0]); return null;
            // Every shader query, compile status included, reads 1 here, so a shader with errors
            // still passes; a real driver reports failures through GL_COMPILE_STATUS.
            case "glGetShaderiv": put(args, 2, 0, 1); return null;
            case "glGetProgramiv": {
                Program program = programs.get(args[0]);
                int pname = (Integer) args[1];
                put(args, 2, 0, pname == GL20.GL_ACTIVE_UNIFORMS ? program.uniforms.size()
                        : pname == GL20.GL_ACTIVE_ATTRIBUTES ? program.attributes.size() : 1);
                return null;
            }
            case "glGetActiveUniform": case "glGetActiveAttrib": {
                Program program = programs.get(args[0]);
                Variable variable = (name.equals("glGetActiveUniform") ? program.uniforms : program.attributes)
                        .get((Integer) args[1]);
                ((IntBuffer) args[2]).put(0, variable.size());
                ((IntBuffer) args[3]).put(0, variable.type());
                return variable.name();
            }
            case "glGetUniformLocation":
                return programs.get(args[0]).uniformLocations.getOrDefault((String) args[1], -1);
            case "glGetAttribLocation":
                return programs.get(args[0]).attributeLocations.getOrDefault((String) args[1], -1);
            case "glGetIntegerv": {
                int pname = (Integer) args[0];
                // These answers are fixed at 4096, 0 or 16, whereas a real driver reports its own
                // limits and the framebuffer or renderbuffer actually bound.
                put(args, 1, 0, pname == GL20.GL_MAX_TEXTURE_SIZE ? 4096
                        : pname == GL20.GL_FRAMEBUFFER_BINDING || pname == GL20.GL_RENDERBUFFER_BINDING ? 0 : 16);
                return null;
            }
            // Framebuffers always report complete, where real GL checks their attachments.
            case "glCheckFramebufferStatus": return GL20.GL_FRAMEBUFFER_COMPLETE;
            // Draws are only counted; nothing is rasterised.
            case "glDrawElements": case "glDrawArrays": drawCalls.incrementAndGet(); return null;
            default:
                Matcher uniform = UNIFORM_CALL.matcher(name);
                if (uniform.matches()) recordUniform(uniform, args);
                // Any other call does nothing and returns zero, false or null, so glGetError, for
                // example, always gives 0 (no error).
                return defaultValue(method.getReturnType());
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == int.class) return 0;
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return null;
    }

    /** Writes value at index i of the IntBuffer or int[] (with its offset) found at args[at]. */
    private static void put(Object[] args, int at, int i, int value) {
        if (args[at] instanceof IntBuffer buffer) buffer.put(buffer.position() + i, value);
        else ((int[]) args[at])[(Integer) args[at + 1] + i] = value;
    }

    private void recordUniform(Matcher call, Object[] args) {
        if (current == null) return;
        String name = current.uniformNames.get((Integer) args[0]);
        if (name == null) return;
        int n = Integer.parseInt(call.group(2));
        float[] values;
        if (call.group(1) == null && call.group(3).isEmpty()) {
            values = new float[args.length - 1];
            for (int i = 1; i < args.length; i++) values[i - 1] = ((Number) args[i]).floatValue();
        } else {
            int count = (Integer) args[1] * (call.group(1) != null ? n * n : n);
            int at = call.group(1) != null ? 3 : 2;
            values = new float[count];
            Object data = args[at];
            for (int i = 0; i < count; i++) {
                if (data instanceof FloatBuffer buffer) values[i] = buffer.get(buffer.position() + i);
                else if (data instanceof IntBuffer buffer) values[i] = buffer.get(buffer.position() + i);
                else if (data instanceof float[] array) values[i] = array[(Integer) args[at + 1] + i];
                else values[i] = ((int[]) data)[(Integer) args[at + 1] + i];
            }
        }
        uniformValues.put(name, values);
    }

    private void link(Program program) {
        for (Integer shader : program.shaders) {
            String source = shaderSources.get(shader).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
            Map<String, String> defines = new HashMap<>();
            for (Matcher m = DEFINE.matcher(source); m.find(); ) defines.put(m.group(1), m.group(2));
            Map<String, List<String[]>> structs = new HashMap<>();
            for (Matcher m = STRUCT.matcher(source); m.find(); ) {
                List<String[]> fields = new ArrayList<>();
                for (Matcher f = FIELD.matcher(m.group(2)); f.find(); ) fields.add(new String[]{f.group(1), f.group(2)});
                structs.put(m.group(1), fields);
            }
            // Every declared uniform and attribute gets a location here, while a real linker gives
            // locations only to those the shaders actually use.
            for (Matcher m = DECLARATION.matcher(source); m.find(); ) {
                String type = m.group(2), name = m.group(3), length = m.group(4);
                // A size named by a macro that isn't defined stands in a block that is left out.
                String count = length == null ? "1" : defines.getOrDefault(length, length);
                int size = count.matches("\\d+") ? Integer.parseInt(count) : 1;
                if (m.group(1).equals("attribute")) {
                    if (!program.attributeLocations.containsKey(name)) {
                        program.attributeLocations.put(name, program.attributes.size());
                        program.attributes.add(new Variable(name, size, TYPES.getOrDefault(type, GL20.GL_FLOAT)));
                    }
                } else if (structs.containsKey(type)) {
                    for (int i = 0; i < size; i++) {
                        String element = length == null ? name : name + "[" + i + "]";
                        for (String[] field : structs.get(type)) addUniform(program, element + "." + field[1], 1, field[0]);
                    }
                } else {
                    addUniform(program, length == null ? name : name + "[0]", size, type);
                }
            }
        }
    }

    private static void addUniform(Program program, String name, int size, String type) {
        if (program.uniformLocations.containsKey(name)) return;
        int location = program.nextLocation;
        program.nextLocation += size;
        program.uniforms.add(new Variable(name, size, TYPES.getOrDefault(type, GL20.GL_FLOAT)));
        String base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
        program.uniformLocations.put(name, location);
        program.uniformNames.put(location, base);
        if (!base.equals(name)) {
            program.uniformLocations.put(base, location);
            for (int i = 1; i < size; i++) {
                program.uniformLocations.put(base + "[" + i + "]", location + i);
                program.uniformNames.put(location + i, base + "[" + i + "]");
            }
        }
    }
}
