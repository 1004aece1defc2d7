// Stands in for the part of Mixin the Fabric and NeoForge launchers need, without transforming
// any class: it reads the mod's mixin config and each mixin's @Mixin/@Inject annotations (with
// ASM, as Mixin does), so a launcher can call the mod's own handler where the injection point
// would run. Mixin classes are abstract, so each gets a concrete host subclass defined in its own
// package; a target that a mixin gives extra interfaces is subclassed to implement them by
// delegating to such a host.
package minecraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class MixinHandlers {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    private final List<Handler> handlers;
    private final Map<String, Class<?>> mixinsByTarget;
    private final Map<Class<?>, Class<?>> generated = new java.util.HashMap<>();

    private MixinHandlers(List<Handler> handlers, Map<String, Class<?>> mixinsByTarget) {
        this.handlers = handlers;
        this.mixinsByTarget = mixinsByTarget;
    }

    public static MixinHandlers none() {
        return new MixinHandlers(List.of(), Map.of());
    }

    /** One @Inject handler: its mixin, its Java method and where it goes in the target. */
    public record Handler(Class<?> mixin, String name, String descriptor, String target, String targetMethod, String at) {
        /** Calls the handler; host is the target's mixin host (ignored for a static handler). */
        public Object invoke(Object host, Object... args) throws Exception {
            for (Method method : mixin.getDeclaredMethods()) {
                if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor)) {
                    method.setAccessible(true);
                    return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : host, args);
                }
            }
            throw new NoSuchMethodException(mixin.getName() + "." + name + descriptor);
        }
    }

    public static MixinHandlers read(ClassLoader loader, String configResource) throws IOException, ClassNotFoundException {
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream(configResource)) {
            if (in == null) {
                throw new IOException("Mixin config " + configResource + " not found");
            }
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<Handler> handlers = new ArrayList<>();
        Map<String, Class<?>> byTarget = new ConcurrentHashMap<>();
        // All three lists are read with no check of the side. Mixin applies the client and server
        // lists only on that side.
        for (String list : new String[]{"mixins", "client", "server"}) {
            JsonArray names = config.has(list) ? config.getAsJsonArray(list) : new JsonArray();
            for (JsonElement name : names) {
                String className = pkg + "." + name.getAsString();
                Class<?> mixin = Class.forName(className, false, loader);
                try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                    scan(new ClassReader(in), mixin, handlers, byTarget);
                }
            }
        }
        return new MixinHandlers(handlers, byTarget);
    }

    private static void scan(ClassReader reader, Class<?> mixin, List<Handler> handlers, Map<String, Class<?>> byTarget) {
        List<String> targets = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MIXIN.equals(descriptor)) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String ignored, Object value) {
                                String target = value instanceof Type type ? type.getClassName() : String.valueOf(value);
                                targets.add(target);
                                byTarget.put(target, mixin);
                            }
                        };
                    }

                    @Override
                    public void visit(String name, Object value) {
                        if (value instanceof Type type) {
                            targets.add(type.getClassName());
                            byTarget.put(type.getClassName(), mixin);
                        }
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String methodName, String methodDescriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!INJECT.equals(descriptor)) {
                            return null;
                        }
                        List<String> methods = new ArrayList<>();
                        List<String> ats = new ArrayList<>();
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitArray(String name) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visit(String ignored, Object value) {
                                        if ("method".equals(name)) {
                                            methods.add(String.valueOf(value));
                                        }
                                    }

                                    @Override
                                    public AnnotationVisitor visitAnnotation(String ignored, String atDescriptor) {
                                        return new AnnotationVisitor(Opcodes.ASM9) {
                                            @Override
                                            public void visit(String key, Object value) {
                                                if ("value".equals(key)) {
                                                    ats.add(String.valueOf(value));
                                                }
                                            }
                                        };
                                    }
                                };
                            }

                            @Override
                            public void visitEnd() {
                                for (String target : targets) {
                                    for (String method : methods) {
                                        int paren = method.indexOf('(');
                                        // The descriptor after the name is dropped, so a selector
                                        // such as tick()V matches every overload named tick. Mixin
                                        // matches only the descriptor it is given.
                                        String bare = paren < 0 ? method : method.substring(0, paren);
                                        handlers.add(new Handler(mixin, methodName, methodDescriptor, target, bare,
                                                ats.isEmpty() ? "HEAD" : ats.get(0)));
                                    }
                                }
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
    }

    /** The handlers injected into target.method at the given point, in declaration order. */
    public List<Handler> handlers(Class<?> target, String method, String at) {
        List<Handler> found = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.target().equals(target.getName()) && handler.targetMethod().equals(method) && handler.at().equals(at)) {
                found.add(handler);
            }
        }
        return found;
    }

    /** A fresh host for the mixin of target (one per target instance), or null if none. */
    public Object newHost(Class<?> target) throws ReflectiveOperationException {
        Class<?> mixin = mixinsByTarget.get(target.getName());
        // Each call builds a new host, so a target instance's mixin fields live on that host.
        // Mixin instead merges those fields into the target class itself.
        return mixin == null ? null : hostClass(mixin).getConstructor().newInstance();
    }

    /**
     * Creates a target instance that also implements the interfaces its mixin adds, each call
     * delegating to that mixin's host. Without such a mixin, a plain instance.
     */
    public <T> T newInstance(Class<T> target, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        Class<?> mixin = mixinsByTarget.get(target.getName());
        // Mixin adds the interfaces to the target class itself. Here a subclass named after the
        // mixin carries them, so only objects made by newInstance implement them, and their
        // getClass() is not target.
        if (mixin == null || mixin.getInterfaces().length == 0) {
            return target.getConstructor(parameterTypes).newInstance(args);
        }
        Class<?> extended;
        synchronized (generated) {
            extended = generated.get(target);
            if (extended == null) {
                extended = defineExtension(target, mixin, parameterTypes);
                generated.put(target, extended);
            }
        }
        Constructor<?> constructor = extended.getConstructor(parameterTypes);
        return target.cast(constructor.newInstance(args));
    }

    private Class<?> hostClass(Class<?> mixin) {
        synchronized (generated) {
            Class<?> existing = generated.get(mixin);
            if (existing != null) {
                return existing;
            }
            String superName = Type.getInternalName(mixin);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            // The host is an empty public subclass defined in the mixin's package, so the abstract
            // mixin can be instantiated. Mixin never instantiates a mixin class.
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, superName + "$Host", null, superName, null);
            MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();
            writer.visitEnd();
            Class<?> host = define(mixin, writer.toByteArray());
            generated.put(mixin, host);
            return host;
        }
    }

    private Class<?> defineExtension(Class<?> target, Class<?> mixin, Class<?>[] parameterTypes) {
        Class<?> host = hostClass(mixin);
        String hostName = Type.getInternalName(host);
        String name = Type.getInternalName(mixin) + "$" + target.getSimpleName();
        String targetName = Type.getInternalName(target);
        Class<?>[] interfaces = mixin.getInterfaces();
        String[] interfaceNames = new String[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaceNames[i] = Type.getInternalName(interfaces[i]);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, targetName, interfaceNames);
        writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "mixin", "Ljava/lang/Object;", null, null).visitEnd();

        String ctorDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, toTypes(parameterTypes));
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctorDescriptor, null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        loadArguments(init, toTypes(parameterTypes));
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, targetName, "<init>", ctorDescriptor, false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitTypeInsn(Opcodes.NEW, hostName);
        init.visitInsn(Opcodes.DUP);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, hostName, "<init>", "()V", false);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, "mixin", "Ljava/lang/Object;");
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        for (Class<?> iface : interfaces) {
            String ifaceName = Type.getInternalName(iface);
            for (Method method : iface.getMethods()) {
                String descriptor = Type.getMethodDescriptor(method);
                MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), descriptor, null, null);
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, name, "mixin", "Ljava/lang/Object;");
                mv.visitTypeInsn(Opcodes.CHECKCAST, ifaceName);
                loadArguments(mv, Type.getArgumentTypes(method));
                // Each interface method calls the same method on the host, cast to the interface.
                // Mixin instead copies the mixin's method bodies into the target.
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, ifaceName, method.getName(), descriptor, true);
                mv.visitInsn(Type.getReturnType(method).getOpcode(Opcodes.IRETURN));
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
        }
        writer.visitEnd();
        return define(mixin, writer.toByteArray());
    }

    private static Type[] toTypes(Class<?>[] classes) {
        Type[] types = new Type[classes.length];
        for (int i = 0; i < classes.length; i++) {
            types[i] = Type.getType(classes[i]);
        }
        return types;
    }

    private static void loadArguments(MethodVisitor mv, Type[] types) {
        int slot = 1;
        for (Type type : types) {
            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
            slot += type.getSize();
        }
    }

    private static Class<?> define(Class<?> neighbour, byte[] bytes) {
        try {
            return MethodHandles.privateLookupIn(neighbour, MethodHandles.lookup()).defineClass(bytes);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot define a class next to " + neighbour.getName(), ex);
        }
    }
}
