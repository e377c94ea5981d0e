package io.norveto.sdk;

import io.norveto.common.api.modeling.ModelDeletionCascade;
import io.norveto.sdk.modeling.Alias;
import io.norveto.sdk.modeling.AssertLegal;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.modeling.Id;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelRepository;
import io.norveto.sdk.modeling.Search;
import io.norveto.sdk.persisting.eventsourcing.Apply;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the Norveto runtime's model store: models of one instance kept in memory under their
 * id, also found by their @Alias value. Every command is checked and applied under one lock, so it
 * is atomic: when any of its methods throws, nothing is written.
 */
final class ModelStore implements ModelRepository {
    private final Map<String, Object> models = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();

    synchronized <T> Graph<T> load(Id<T> id) {
        String key = key(id);
        @SuppressWarnings("unchecked")
        T loaded = (T) models.get(key);
        return new Graph<>() {
            @Override
            public T get() {
                return loaded;
            }

            @Override
            public boolean compareAndSet(T value) {
                synchronized (ModelStore.this) {
                    if (models.get(key) != loaded) {
                        return false;
                    }
                    put(key, value);
                    return true;
                }
            }
        };
    }

    synchronized void apply(Object command) {
        for (Method method : command.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(AssertLegal.class)) {
                invoke(command, method);
            }
        }
        Map<String, Object> results = new LinkedHashMap<>();
        for (Method method : command.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Apply.class)) {
                results.put(key(idOf(command, method.getReturnType())), invoke(command, method));
            }
        }
        results.forEach(this::put);
    }

    synchronized Search search(Class<?> type) {
        return new Search() {
            private final Map<String, Object> matches = new LinkedHashMap<>();
            private Instant end;

            @Override
            public Search match(Object value, String path) {
                matches.put(path, value);
                return this;
            }

            @Override
            public Search before(Instant end) {
                this.end = end;
                return this;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> fetch(int maxSize) {
                String timestampPath = type.getAnnotation(Model.class).searchSettings().timestampPath();
                List<T> result = new ArrayList<>();
                synchronized (ModelStore.this) {
                    for (Object model : models.values()) {
                        if (result.size() < maxSize && type.isInstance(model)
                            && matches.entrySet().stream().allMatch(m -> Objects.equals(m.getValue(),
                                component(model, m.getKey())))
                            && (end == null || ((Instant) component(model, timestampPath)).isBefore(end))) {
                            result.add((T) model);
                        }
                    }
                }
                return result;
            }
        };
    }

    @Override
    public synchronized CompletableFuture<Void> deleteModel(Id<?> id, ModelDeletionCascade cascade) {
        put(key(id), null);
        return CompletableFuture.completedFuture(null);
    }

    private String key(Id<?> id) {
        String value = id.toString();
        return models.containsKey(value) ? value : aliases.getOrDefault(value, value);
    }

    private void put(String key, Object value) {
        Object previous = value == null ? models.remove(key) : models.put(key, value);
        if (previous != null) {
            aliases.remove(alias(previous));
        }
        String alias = value == null ? null : alias(value);
        if (alias != null) {
            aliases.put(alias, key);
        }
    }

    /** Calls the method with the current model of its parameter's type, or with nothing. */
    private Object invoke(Object command, Method method) {
        Object[] arguments = method.getParameterCount() == 0 ? new Object[0]
                : new Object[]{models.get(key(idOf(command, method.getParameterTypes()[0])))};
        try {
            method.setAccessible(true);
            return method.invoke(command, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The command's Id whose type argument is the model type. */
    private static Id<?> idOf(Object command, Class<?> modelType) {
        for (RecordComponent component : command.getClass().getRecordComponents()) {
            if (Id.class.isAssignableFrom(component.getType())
                && component.getType().getGenericSuperclass() instanceof ParameterizedType type
                && type.getActualTypeArguments()[0] == modelType) {
                return (Id<?>) component(command, component.getName());
            }
        }
        throw new IllegalArgumentException(command.getClass().getSimpleName() + " has no id of "
                                           + modelType.getSimpleName());
    }

    private static String alias(Object model) {
        for (Method method : model.getClass().getMethods()) {
            if (method.isAnnotationPresent(Alias.class) && method.getParameterCount() == 0) {
                return (String) call(model, method);
            }
        }
        return null;
    }

    private static Object component(Object record, String name) {
        for (RecordComponent component : record.getClass().getRecordComponents()) {
            if (component.getName().equals(name)) {
                return call(record, component.getAccessor());
            }
        }
        throw new IllegalArgumentException("No component " + name);
    }

    private static Object call(Object target, Method method) {
        try {
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
