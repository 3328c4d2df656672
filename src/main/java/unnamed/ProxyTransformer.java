package unnamed;

import com.agrohi.nomus.FilterService;

public final class ProxyTransformer implements Transformer {
    public final int kind;
    public final Object target;

    public ProxyTransformer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object transform(Object input) {
        switch (kind) {
            case 0:
                return input == target ? "(this Collection)" : String.valueOf(input);
            default:
                FilterService filterService = (FilterService) target;
                String action = (String) input;
                filterService.handler.post(new ServiceActionTask(filterService, action));
                return UnitSingleton.INSTANCE;
        }
    }
}
