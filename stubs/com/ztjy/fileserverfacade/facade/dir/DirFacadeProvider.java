package com.ztjy.fileserverfacade.facade.dir;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;

/**
 * Stand-in Dubbo provider of DirFacade, in group test, for trying DubboTest here: the real
 * file server can't be had. It answers from a small table of directories.
 * Usage: DirFacadeProvider [registry address], default zookeeper://127.0.0.1:2181.
 */
public class DirFacadeProvider implements DirFacade {
    //目录表：id, 父id, 名称
    private static final List<Dir> DIRS = List.of(
            new Dir(55L, 0L, "root"),
            new Dir(56L, 55L, "docs"),
            new Dir(57L, 55L, "images"),
            new Dir(58L, 56L, "reports"));

    @Override
    public List<Dir> listSubDir(Long id) {
        List<Dir> subDirs = new ArrayList<>();
        for (Dir dir : DIRS) {
            if (dir.getParentId().equals(id)) {
                subDirs.add(dir);
            }
        }
        return subDirs;
    }

    /**
     * Exports the service on the registry given, as its own Dubbo application.
     */
    public static DubboBootstrap start(String registryAddress) {
        ServiceConfig<DirFacade> service = new ServiceConfig<>();
        service.setInterface(DirFacade.class);
        service.setRef(new DirFacadeProvider());
        service.setGroup("test");
        ApplicationConfig application = new ApplicationConfig("dir-facade-stub");
        application.setQosEnable(false);
        return DubboBootstrap.newInstance()
                .application(application)
                .registry(new RegistryConfig(registryAddress))
                .protocol(new ProtocolConfig("dubbo", 20880))
                .service(service)
                .start();
    }

    public static void main(String[] args) {
        start(args.length > 0 ? args[0] : "zookeeper://127.0.0.1:2181").await();
    }
}
