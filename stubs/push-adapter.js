// Stands in for GCM (the device push service): each push is appended as one JSON line to a file,
// with the extras a device would receive.
const fs = require('fs');

module.exports = function pushAdapter(file) {
  return {
    getValidPushTypes: () => ['android'],
    send(body, installations, pushStatusId) {
      const line = {
        data: body.data,
        where: body.where || { channels: { $in: body.channels } },
        installations: installations.map(i => ({
          installationId: i.installationId,
          deviceToken: i.deviceToken,
          device_id: i.device_id,
          channels: i.channels,
        })),
        extras: { push_id: pushStatusId, time: new Date().toISOString(), data: JSON.stringify(body.data) },
      };
      fs.appendFileSync(file, JSON.stringify(line) + '\n');
      return Promise.resolve(installations.map(device => ({ device, transmitted: true })));
    },
  };
};
