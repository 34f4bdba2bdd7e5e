package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host of the mod: Fabric Loader's start (fabric.mod.json, its client entrypoints
 * and the HEAD injections of its mixin configs) and the game's chat box, which reads typed lines
 * from standard input. It names no class of the mod: all it knows comes from those JSON files.
 */
public final class ClientHost {

    private record Injection(Object mixin, Method handler, boolean cancellable) {}

    /** HEAD injections by target class and method name. */
    private static final Map<String, List<Injection>> HEAD = new ConcurrentHashMap<>();

    private ClientHost() {}

    public static void main(String[] args) throws Exception {
        ClassLoader loader = ClientHost.class.getClassLoader();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement());
            // Here the mixins field must be present and must hold plain config names; Fabric
            // Loader treats the field as optional and also accepts objects that give a config and
            // an environment.
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                applyMixins(read(loader.getResource(config.getAsString())), loader);
            }
            // Entrypoints must be plain class names here; Fabric Loader also accepts objects that
            // name an adapter and a value.
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) loader.loadClass(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        }

        class_310 mc = class_310.method_1551();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.handlers().forEach(callback -> callback.register(dispatcher, null));
        FabricClientCommandSource source = text -> mc.field_1705.method_1743().method_1812(text);
        class_634 network = new class_634();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String typed = line;
            // The chat box sends no empty line; a slash line is a command, any other goes to the game.
            if (typed.isBlank()) continue;
            mc.execute(() -> {
                if (!typed.startsWith("/")) {
                    network.sendChatMessage(typed);
                    return;
                }
                try {
                    dispatcher.execute(typed.substring(1), source);
                } catch (CommandSyntaxException e) {
                    // An unknown command ends in this red error, whereas Fabric API passes a
                    // command its client dispatcher does not know on to the server.
                    source.sendFeedback(class_2561.method_43470("§c" + e.getMessage()));
                }
            });
        }
        mc.execute(() -> ClientLifecycleEvents.CLIENT_STOPPING.handlers().forEach(handler -> handler.onClientStopping(mc)));
        mc.stop();
    }

    /** Runs the HEAD injections of target's method; true when one cancelled the method's own body. */
    public static boolean head(Object target, String method, Object... args) {
        for (Injection injection : HEAD.getOrDefault(target.getClass().getName() + "." + method, List.of())) {
            CallbackInfo ci = new CallbackInfo(method, injection.cancellable());
            Object[] withInfo = Arrays.copyOf(args, args.length + 1);
            withInfo[args.length] = ci;
            try {
                injection.handler().invoke(injection.mixin(), withInfo);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Registers each client mixin's @Inject handlers at the HEAD of the methods they name. */
    private static void applyMixins(JsonObject config, ClassLoader loader) throws Exception {
        // Only the client array is read, although Mixin also applies the config's mixins array on
        // either side.
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> mixin = loader.loadClass(config.get("package").getAsString() + "." + name.getAsString());
            String target = target(mixin);
            // Every handler of this mixin runs on this one instance. Mixin instead merges the
            // handler into the target class, where this is the target object.
            Object instance = instantiate(mixin);
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only HEAD injections are kept; Mixin also supports points such as TAIL, RETURN
                // and INVOKE.
                if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
                handler.setAccessible(true);
                for (String method : inject.method()) {
                    HEAD.computeIfAbsent(target + "." + method, k -> new ArrayList<>())
                        .add(new Injection(instance, handler, inject.cancellable()));
                }
            }
        }
    }

    /** Reads the target class of @Mixin, which is kept in the class file only. */
    private static String target(Class<?> mixin) throws IOException {
        String[] target = new String[1];
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(Type.getDescriptor(Mixin.class))) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String unused, Object value) {
                                    target[0] = ((Type) value).getClassName();
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return target[0];
    }

    /** A mixin class is abstract: defines a trivial concrete subclass in its package and creates one. */
    private static Object instantiate(Class<?> mixin) throws Exception {
        String parent = Type.getInternalName(mixin);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, parent + "$Applied", null, parent, null);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
        cw.visitEnd();
        return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray())
            .getConstructor().newInstance();
    }
}
